package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseTorre;
import com.velnevex.celestech.plataforma.GuionEfectos;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Resplandores del cohete dibujados con el tipo de render {@code resplandor}: orbes azules
 * en el foso bajo el ancla (resplandor, destello y brasa), halos naranja en las dos bocas
 * laterales mientras dura la brasa, y durante la reentrada halos a lo largo del cohete más
 * una elipse vertical en la cola.
 *
 * <p>Los sprites se orientan con los vectores izquierda/arriba de la cámara, usan UVs
 * completas en cada esquina y se dibujan con luz máxima.</p>
 */
public final class HalosCohete {
    private HalosCohete() {}

    private static final ResourceLocation HALO = CelesTech.id("textures/misc/halo_llama.png");
    private static final ResourceLocation HALO_AZUL = CelesTech.id("textures/misc/halo_llama_azul.png");

    public static void dibujar(
            PlataformaBE plataforma,
            FaseCohete.Pose cohete,
            FaseTorre.Pose torre,
            PoseStack pila,
            MultiBufferSource buffers) {
        if (Ablacion.sinHalos || Ablacion.sinEfectosCohete) return;
        GuionEfectos.Intensidades intensidades = GuionEfectos.intensidades(cohete, torre);
        float destello = GuionEfectos.destello(cohete);
        // Leaves early when none of the four light sources is visible, which saves the camera and
        // buffer setup.
        if (intensidades.resplandor() <= 0.01f
                && destello <= 0.01f
                && intensidades.reentrada() <= 0.01f
                && intensidades.brasa() <= 0.01f) return; // sin luz que dibujar
        // Sprites are oriented with the camera's left/up vectors so they always face the viewer.
        Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        Vec3 ancla = plataforma.anclaCohete();
        TrayectoriaCohete.Movimiento mov = TrayectoriaCohete.de(cohete);
        BlockPos bp = plataforma.getBlockPos();
        cohete.altitud();
        // ─── Foso bajo el ancla: el mayor de resplandor, destello y brasa.
        float mesa = Math.max(Math.max(intensidades.resplandor(), destello), 0.85f * intensidades.brasa());
        if (mesa > 0.01f) {
            // 0.55 blocks below the anchor, in the pit.
            org.joml.Vector3f foso = pila.last().pose().transformPosition(new org.joml.Vector3f(
                    (float) (ancla.x - bp.getX()),
                    (float) (ancla.y - 0.55 - bp.getY()),
                    (float) (ancla.z - bp.getZ())));
            // Orbe azul + núcleo + halo exterior.
            float r = 7f + 3f * intensidades.empuje() + 6f * destello;
            // The blue and orange halos use different textures, so each needs its own buffer from
            // the render type.
            VertexConsumer azul = buffers.getBuffer(TiposRender.resplandor(HALO_AZUL));
            sprite(azul, foso, izq, arriba, r, LlamasCohete.colorFrio(0.80f * mesa));
            sprite(azul, foso, izq, arriba, r * 0.42f, LlamasCohete.colorFrio(1.00f * mesa));
            sprite(azul, foso, izq, arriba, r * 1.5f, LlamasCohete.colorFrio(0.40f * mesa));
            if (destello > 0.02f) {
                // Halo más grande mientras dura el destello.
                sprite(azul, foso, izq, arriba, r * 1.9f, LlamasCohete.colorFrio(0.55f * destello));
            }
        }
        VertexConsumer vc = buffers.getBuffer(TiposRender.resplandor(HALO));
        // ─── Brasa: halo en cada una de las dos bocas laterales.
        if (intensidades.brasa() > 0.01f) {
            // lado takes only the values -1 and 1: one mouth on each side, mirrored in x at ±74
            // model px.
            for (int lado = -1; lado <= 1; lado += 2) {
                Vec3 modelo = plataforma.enModelo(lado * 74, 26.0, 48.0);
                org.joml.Vector3f boca = pila.last().pose().transformPosition(new org.joml.Vector3f(
                        (float) (modelo.x - bp.getX()),
                        (float) (modelo.y - bp.getY()),
                        (float) (modelo.z - bp.getZ())));
                sprite(vc, boca, izq, arriba, 5.5f, LlamasCohete.color(0.80f * intensidades.brasa()));
                sprite(vc, boca, izq, arriba, 2.4f, LlamasCohete.color(1.00f * intensidades.brasa()));
            }
        }
        // ─── Reentrada: halos en base, medio y ojiva, y una elipse larga en la cola ───
        if (intensidades.reentrada() > 0.01f) {
            float brillo = intensidades.reentrada();
            // Heights along the rocket in model pixels: base 1, middle 9, nose 18; the tail at 60
            // hangs the ellipse lower by using the same call.
            org.joml.Vector3f base = punto(pila, plataforma, mov, 1);
            org.joml.Vector3f medio = punto(pila, plataforma, mov, 9);
            org.joml.Vector3f ojiva = punto(pila, plataforma, mov, 18);
            sprite(vc, base, izq, arriba, 9.0f, LlamasCohete.color(0.85f * brillo));
            sprite(vc, base, izq, arriba, 4.5f, LlamasCohete.color(1.00f * brillo));
            sprite(vc, medio, izq, arriba, 7.0f, LlamasCohete.color(0.50f * brillo));
            sprite(vc, ojiva, izq, arriba, 4.5f, LlamasCohete.color(0.40f * brillo));
            org.joml.Vector3f cola = punto(pila, plataforma, mov, 60);
            // 3.2 wide along the camera's left vector and 40 tall on the world Y axis, so it does
            // not turn with the camera's vertical tilt.
            elipse(vc, cola, izq, 3.2f, 40.0f, LlamasCohete.color(0.65f * brillo));
        }
    }

    /** Punto del cohete (y en px de modelo) traducido a coordenadas relativas al bloque. */
    private static org.joml.Vector3f punto(PoseStack pila, PlataformaBE plataforma, TrayectoriaCohete.Movimiento mov, double y) {
        // Takes the world position and subtracts the block position, because the pose stack is
        // relative to the block.
        Vec3 mundo = plataforma.puntoDelCohete(mov, 0, y, 0);
        BlockPos bp = plataforma.getBlockPos();
        return pila.last().pose().transformPosition(new org.joml.Vector3f(
                (float) (mundo.x - bp.getX()), (float) (mundo.y - bp.getY()), (float) (mundo.z - bp.getZ())));
    }

    /** Sprite cuadrado orientado a la cámara, UVs completas y luz máxima. */
    private static void sprite(VertexConsumer vc, org.joml.Vector3f c, Vector3f izq, Vector3f arriba,
                               float r, int color) {
        esquina(vc, c, izq, arriba, r, r, color, 0, 0);
        esquina(vc, c, izq, arriba, r, -r, color, 0, 1);
        esquina(vc, c, izq, arriba, -r, -r, color, 1, 1);
        esquina(vc, c, izq, arriba, -r, r, color, 1, 0);
    }

    private static void esquina(VertexConsumer vc, org.joml.Vector3f c, Vector3f izq, Vector3f arriba,
                                float desplazIzq, float desplazArriba, int color, float u, float v) {
        vc.addVertex(
                c.x + izq.x * desplazIzq + arriba.x * desplazArriba,
                c.y + izq.y * desplazIzq + arriba.y * desplazArriba,
                c.z + izq.z * desplazIzq + arriba.z * desplazArriba)
                .setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0)
                .setNormal(0f, 1f, 0f);
    }

    /** Cuadro vertical alargado: ancho según la izquierda de la cámara y alto en el eje Y del mundo. */
    private static void elipse(VertexConsumer vc, org.joml.Vector3f c, Vector3f izq,
                               float ancho, float alto, int color) {
        float lx = izq.x * ancho;
        float ly = izq.y * ancho;
        float lz = izq.z * ancho;
        // The same winding and UVs as sprite, but the vertical offset uses the world Y axis
        // instead of the camera's up vector.
        vc.addVertex(c.x + lx, c.y + alto, c.z + lz).setColor(color).setUv(0, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0).setNormal(0f, 1f, 0f);
        vc.addVertex(c.x + lx, c.y - alto, c.z + lz).setColor(color).setUv(0, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0).setNormal(0f, 1f, 0f);
        vc.addVertex(c.x - lx, c.y - alto, c.z - lz).setColor(color).setUv(1, 1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0).setNormal(0f, 1f, 0f);
        vc.addVertex(c.x - lx, c.y + alto, c.z - lz).setColor(color).setUv(1, 0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0x00F000F0).setNormal(0f, 1f, 0f);
    }
}
