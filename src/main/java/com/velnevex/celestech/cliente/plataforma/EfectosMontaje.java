/*
 * Draws the assembly effects for the current module of an active FaseMontaje pose: a scan ring
 * that climbs from the module's base to its top, a ring marking the build front, and camera-facing
 * halo sprites for the lock glow and for the front. A value from the pose gates each effect: a
 * negative scan progress or front height turns that effect off, and the lock halos need bloqueo
 * above 0.01. Rings and spokes go to the light buffer from TiposRender.luz, which is fetched only
 * when one of them is drawn. Sprites use the resplandor render type with the flame halo texture.
 * Positions are offsets from the block position, with pixel heights divided by 16 to give blocks.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Efectos de montaje sobre la plataforma — anillo de escaneo, anillo de frente y halos. */
public final class EfectosMontaje {
    private EfectosMontaje() {}

    private static final ResourceLocation HALO = CelesTech.id("textures/misc/halo_llama.png");
    private static final float[] NARANJA = {1.00f, 0.55f, 0.15f};
    private static final float[] AMARILLO = {1.00f, 0.78f, 0.35f};
    private static final float[] CIAN = {0.25f, 0.80f, 1.00f};
    /**
     * Outer radius of the scan ring in blocks; the inner rings and the spokes use fractions of it
     * (0.62 and 0.26).
     */
    private static final float RADIO_ESCANEO = 1.75f;
    private static final float RADIO_FRENTE = 1.55f;
    /**
     * Segment count; circulo builds LADOS + 1 points so the last repeats the first and the stroke
     * closes.
     */
    private static final int LADOS = 36;

    public static void dibujar(PlataformaBE plataforma, FaseMontaje.Pose montaje,
                               PoseStack pila, MultiBufferSource buffers, float parcial) {
        if (Ablacion.sinHalos || !montaje.activa()) return;
        Vec3 ancla = plataforma.anclaCohete();
        BlockPos bp = plataforma.getBlockPos();
        float ax = (float) (ancla.x - bp.getX());
        float ay = (float) (ancla.y - bp.getY());
        float az = (float) (ancla.z - bp.getZ());
        Matrix4f pose = pila.last().pose();
        int modulo = montaje.modulo();
        float avance = montaje.escaneo(modulo);
        double frentePx = montaje.frentePx(modulo);
        float bloqueo = montaje.bloqueo(modulo);

        if (avance >= 0f || frentePx >= 0) {
            VertexConsumer luz = TiposRender.luz(buffers);
            if (avance >= 0f) {
                // Height is interpolated between base and top pixels by avance; with base 0, top
                // 64 and avance 0.5 the ring sits at 32 px, 2 blocks above the anchor.
                escaneo(luz, pose, ax, ay + (float) ((FaseMontaje.baseModuloPx(modulo)
                        + (FaseMontaje.cimaModuloPx(modulo) - FaseMontaje.baseModuloPx(modulo)) * avance) / 16.0), az, avance);
            }
            if (frentePx >= 0) frente(luz, pose, ax, ay + (float) (frentePx / 16.0), az);
        }

        // Bloqueo y frente usan el halo de llama de los motores.
        if (bloqueo > 0.01f || frentePx >= 0) {
            // The camera's left and up vectors make each sprite quad face the viewer.
            Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vector3f izq = camara.getLeftVector();
            Vector3f arriba = camara.getUpVector();
            VertexConsumer vc = buffers.getBuffer(TiposRender.resplandor(HALO));
            if (bloqueo > 0.01f) {
                // The lock halo is centred halfway between the module's base and top.
                float medio = (float) ((FaseMontaje.baseModuloPx(modulo)
                        + FaseMontaje.cimaModuloPx(modulo)) / 2.0 / 16.0);
                Vector3f c = pose.transformPosition(new Vector3f(ax, ay + medio, az));
                // Modules taller than 80 px get a radius of 5.0, others 2.4 + 1.56 = 3.96.
                float radio = 2.4f + 2.6f * (FaseMontaje.cimaModuloPx(modulo)
                        - FaseMontaje.baseModuloPx(modulo) > 80 ? 1f : 0.6f);
                // A wide faint halo plus a half-size, brighter core, both scaled by bloqueo.
                sprite(vc, c, izq, arriba, radio, LlamasCohete.color(0.28f * bloqueo));
                sprite(vc, c, izq, arriba, radio * 0.5f, LlamasCohete.color(0.36f * bloqueo));
            }
            if (frentePx >= 0) {
                Vector3f c = pose.transformPosition(new Vector3f(ax, ay + (float) (frentePx / 16.0), az));
                sprite(vc, c, izq, arriba, 2.1f, LlamasCohete.color(0.22f));
            }
        }
    }

    private static void escaneo(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz, float avance) {
        // Fades in over the first sixth of avance and out over the last quarter; avance 0.1 gives
        // 0.6, anything from 1/6 to 0.75 gives 1, and 0.9 gives 0.4.
        float fuerza = Mth.clamp((1f - avance) * 4f, 0f, 1f) * Mth.clamp(avance * 6f, 0f, 1f);
        circulo(vc, pose, cx, cy, cz, RADIO_ESCANEO, NARANJA, 0.95f * fuerza, 0.045f);
        circulo(vc, pose, cx, cy, cz, RADIO_ESCANEO + 0.12f, CIAN, 0.55f * fuerza, 0.025f);
        // Dos aros interiores y ocho radios completan el anillo de escaneo.
        circulo(vc, pose, cx, cy, cz, RADIO_ESCANEO * 0.62f, NARANJA, 0.45f * fuerza, 0.020f);
        circulo(vc, pose, cx, cy, cz, RADIO_ESCANEO * 0.26f, NARANJA, 0.40f * fuerza, 0.020f);
        // Eight spokes, one every 45°, join the innermost ring (radius 0.455) to the outer ring
        // (1.75).
        for (int i = 0; i < 8; i++) {
            double ang = 2 * Math.PI * i / 8.0;
            Vector3f origen = pose.transformPosition(new Vector3f(cx + (float) Math.cos(ang) * RADIO_ESCANEO * 0.26f, cy,
                    cz + (float) Math.sin(ang) * RADIO_ESCANEO * 0.26f));
            Vector3f a = pose.transformPosition(new Vector3f(cx + (float) Math.cos(ang) * RADIO_ESCANEO, cy,
                    cz + (float) Math.sin(ang) * RADIO_ESCANEO));
            Vector3f dir = new Vector3f(a).sub(origen);
            // A zero-length spoke cannot be normalized, so it is skipped.
            if (dir.lengthSquared() < 1.0e-8f) continue;
            dir.normalize();
            Luz.cinta(vc, origen, a, Luz.lado(dir, origen).mul(0.014f), Luz.lado(dir, a).mul(0.014f),
                    NARANJA[0], NARANJA[1], NARANJA[2], 0.30f * fuerza, 0.30f * fuerza);
        }
    }

    private static void frente(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz) {
        // The front ring is drawn at fixed full strength: a yellow core inside a wider orange
        // band.
        circulo(vc, pose, cx, cy, cz, RADIO_FRENTE, AMARILLO, 1f, 0.07f);
        circulo(vc, pose, cx, cy, cz, RADIO_FRENTE + 0.05f, NARANJA, 0.80f, 0.12f);
        // Dos aros más tenues por debajo del frente.
        circulo(vc, pose, cx, cy - 0.12f, cz, RADIO_FRENTE, NARANJA, 0.50f, 0.05f);
        circulo(vc, pose, cx, cy - 0.30f, cz, RADIO_FRENTE, NARANJA, 0.25f, 0.04f);
    }

    private static void circulo(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
                                float radio, float[] col, float alfa, float ancho) {
        // Rings with alpha at or below 0.01 are skipped.
        if (alfa <= 0.01f) return;
        List<Vector3f> puntos = new ArrayList<>(LADOS + 1);
        for (int i = 0; i <= LADOS; i++) {
            double ang = 2 * Math.PI * i / LADOS;
            puntos.add(pose.transformPosition(new Vector3f(
                    cx + (float) Math.cos(ang) * radio, cy, cz + (float) Math.sin(ang) * radio)));
        }
        Luz.trazo(vc, puntos, ancho, col[0], col[1], col[2], alfa);
    }

    /**
     * The quad spans r on each side of c along both camera axes, and each corner gets the matching
     * UV corner so the whole texture is shown.
     */
    private static void sprite(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
                               float r, int color) {
        esquina(vc, c, izq, arriba, r, r, color, 0, 0);
        esquina(vc, c, izq, arriba, r, -r, color, 0, 1);
        esquina(vc, c, izq, arriba, -r, -r, color, 1, 1);
        esquina(vc, c, izq, arriba, -r, r, color, 1, 0);
    }

    private static void esquina(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
                                float desplazIzq, float desplazArriba, int color, float u, float v) {
        // Packed light 0x00F000F0 is full brightness, so the sprite ignores world lighting; it has
        // no overlay and an upward normal.
        vc.addVertex(
                c.x + izq.x * desplazIzq + arriba.x * desplazArriba,
                c.y + izq.y * desplazIzq + arriba.y * desplazArriba,
                c.z + izq.z * desplazIzq + arriba.z * desplazArriba)
                .setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0)
                .setNormal(0f, 1f, 0f);
    }
}
