/*
 * Draws the seating effects for the module the crane is carrying. It only draws between 34.32 and
 * 42.52 seconds of crane time, while a module is shown and the platform is not being dismantled.
 * Both phases share one set of values, all in block units relative to the platform block: the
 * anchor, the joint height, the lower edge of the hanging part and a ring radius. Up to 40.92
 * seconds it draws cyan ribbons and a joint ring that grow brighter as the part closes in. After
 * that it expands an orange ring and spawns spark and cloud particles in the world.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.plataforma.CinematicaPluma;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efectos del <b>asiento</b> de cada módulo bajo la grúa (segundos ~34–42):
 * <ul>
 *   <li><b>Aproximación:</b> 4 cintas cian ligan la parte suspendida con su junta y un
 *       aro cian marca el asiento; ambos se intensifican al acercarse la parte.</li>
 *   <li><b>Acople:</b> un aro naranja se abre desde la junta con chispas eléctricas y
 *       alguna nube, apagándose a medida que avanza.</li>
 * </ul>
 */
final class EfectosAsiento {
    private EfectosAsiento() {}

    /** Cian (aproximación) y naranja (acople). */
    private static final float[] CIAN = {0.30F, 0.85F, 1.00F};
    private static final float[] NARANJA = {1.00F, 0.60F, 0.20F};

    /**
     * Segment count for the ring; circulo builds LADOS + 1 points so the last repeats the first
     * and the stroke closes.
     */
    private static final int LADOS = 28;

    static void dibujar(PlataformaBE plataforma, float partialTick, PoseStack pila, MultiBufferSource buffers) {
        if (Ablacion.sinHalos || plataforma.desmontando()) return;
        int modulo = plataforma.gruaModuloVisual;
        double t = plataforma.segundosGrua(partialTick);
        // A negative module index means no module is on the crane, and outside this time window
        // nothing is drawn.
        if (modulo < 0 || t < 34.32 || t > 42.52) return;
        Level level = plataforma.getLevel();
        if (level == null) return;

        CinematicaPluma.Pose grua = plataforma.gruaPoseVisual;
        Vec3 ancla = plataforma.anclaCohete();
        BlockPos bp = plataforma.getBlockPos();
        float ax = (float) (ancla.x - bp.getX());
        float az = (float) (ancla.z - bp.getZ());
        float yJunta = (float) (CinematicaPluma.baseFinal(modulo) / 16.0);
        // Lower edge of the hanging part: half the module height below parteY, divided by 16 to go
        // from pixels to blocks.
        float yParte = (float) ((grua.parteY() - GeometriaAstillero.altoModulo(modulo) / 2.0) / 16.0);
        // Ring and ribbons sit 0.12 blocks outside the module's radius at its base height.
        float radio = GeometriaAstillero.radio(modulo, FaseMontaje.baseModuloPx(modulo)) / 16.0F + 0.12F;
        Matrix4f pose = pila.last().pose();
        VertexConsumer luz = TiposRender.luz(buffers);

        if (t <= 40.92) {
            // — Aproximación: cintas cian entre la parte y la junta, más intensas cuanto más cerca.
            float hueco = Math.max(0f, yParte - yJunta);
            float aprox = 1.875f;
            // cerca is 0 when the gap is 1.875 blocks or more and 1 when the part touches the
            // joint; a gap of 0.9375 gives 0.5.
            float cerca = 1f - Mth.clamp(hueco / Math.max(0.5f, aprox), 0f, 1f);
            // Fades in over the first 1.2 s and keeps at least 35% of that when far; at t = 34.92
            // with cerca 0.5, alfa = 0.5 × 0.675 = 0.3375.
            float alfa = Mth.clamp((float) (t - 34.32) / 1.2f, 0f, 1f)
                    * (0.35f + 0.65f * cerca);
            for (int i = 0; i < 4; i++) {
                // Four ribbons at 45°, 135°, 225° and 315° around the anchor.
                double ang = Math.PI * 0.5 * i + Math.PI * 0.25;
                float x = ax + (float) Math.cos(ang) * radio;
                float z = az + (float) Math.sin(ang) * radio;
                Vector3f inicio = pose.transformPosition(new Vector3f(x, yParte, z));
                Vector3f fin = pose.transformPosition(new Vector3f(x, yJunta, z));
                Vector3f dir = new Vector3f(fin).sub(inicio);
                // When part and joint are at the same height the direction has zero length and
                // cannot be normalized, so that ribbon is skipped.
                if (dir.lengthSquared() < 1.0e-6f) continue;
                dir.normalize();
                Luz.cinta(luz, inicio, fin,
                        Luz.lado(dir, inicio).mul(0.012f), Luz.lado(dir, fin).mul(0.012f),
                        CIAN[0], CIAN[1], CIAN[2], 0.15f * alfa, 0.85f * alfa);
            }
            // Joint ring goes from 0.25 to 0.95 alpha and from 0.02 to 0.04 width as cerca rises.
            circulo(luz, pose, ax, yJunta, az, radio, CIAN, 0.25f + 0.7f * cerca, 0.02f + 0.02f * cerca);
        } else {
            // — Acople: aro naranja que se abre desde la junta, con chispas al principio.
            float u = (float) ((t - 40.92) / 1.6);
            float abre = radio + 0.9f * Mth.sqrt(u);
            float fuerza = Mth.clamp(1f - u, 0f, 1f);
            circulo(luz, pose, ax, yJunta, az, abre, NARANJA, 0.9f * fuerza, 0.05f);
            circulo(luz, pose, ax, yJunta, az, radio, CIAN, 0.5f * fuerza, 0.03f);
            // Sparks appear only in the first 45% of the phase (0.72 s) and on about half of the
            // calls; one in three of those also adds a cloud.
            if (u < 0.45f && level.random.nextInt(2) == 0) {
                double ang = level.random.nextDouble() * Math.PI * 2;
                double r = radio;
                // Particles take world coordinates, so the block position is added back to the
                // block-relative anchor.
                double wx = bp.getX() + ax + Math.cos(ang) * r;
                double wy = bp.getY() + yJunta + 0.05;
                double wz = bp.getZ() + az + Math.sin(ang) * r;
                if (level.random.nextInt(3) == 0) {
                    level.addParticle(ParticleTypes.CLOUD, wx, wy, wz,
                            Math.cos(ang) * 0.06, 0.02, Math.sin(ang) * 0.06);
                }
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, wx, wy, wz,
                        Math.cos(ang) * 0.12, 0.05 + level.random.nextDouble() * 0.06, Math.sin(ang) * 0.12);
            }
        }
    }

    private static void circulo(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
            float radio, float[] col, float alfa, float ancho) {
        if (alfa <= 0.01f) return;
        List<Vector3f> puntos = new ArrayList<>(LADOS + 1);
        for (int i = 0; i <= LADOS; i++) {
            double ang = 2 * Math.PI * i / LADOS;
            puntos.add(pose.transformPosition(new Vector3f(
                    cx + (float) Math.cos(ang) * radio, cy, cz + (float) Math.sin(ang) * radio)));
        }
        Luz.trazo(vc, puntos, ancho, col[0], col[1], col[2], alfa);
    }
}
