/*
 * Draws each cable block entity in two layers: a coloured frame on every machine-facing nozzle
 * whose mode is SACA or METE, then, when the cable's level is above zero, an animated glow along
 * each connected side. render times the work under Medicion slot 4. dibujar stops early when there
 * is no level, during the shader shadow pass, or when the block is no longer a CableBlock. The
 * glow is made of three stacked ribbons on each of the four faces around every connection, sampled
 * from the centre or hub out to the connection end. A travelling Gaussian pulse sets their
 * brightness, and its speed and strength grow with the level.
 */
package com.velnevex.celestech.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.CableBlock;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Pinta el cable: un fulgor pulsante a lo largo de cada conexión, más fuerte
 * y más rápido cuanto mayor es el nivel, con el latido marcado por
 * {@link RelojAnimacion}. Las boquillas en modo SACA se enmarcan en naranja y
 * las de modo METE en azul.
 */
public class CableRenderer implements BlockEntityRenderer<CableBE> {

    private static final ResourceLocation BLANCO =
            CelesTech.id("textures/misc/blanco.png");

    /**
     * Packed lightmap value with block and sky light both at maximum, so the frames ignore the
     * world's lighting.
     */
    private static final int LUZ_PLENA = 0x00F000F0;

    /**
     * One pixel, a sixteenth of a block; the thickness constants below are measured in it.
     */
    private static final float P = 1f / 16f;
    /** Medio grueso del núcleo. */
    private static final float FUNDA = 0.126875f;
    /** Medio grueso a la salida de la esfera. */
    private static final float NUDO = 3f * P;
    /** Medio grueso en la boquilla. */
    private static final float BOQUILLA = 6f * P;

    /**
     * Segments per ribbon: each ribbon takes TRAMOS + 1 samples along the connection, so 9 points
     * and 8 quads per strip.
     */
    private static final int TRAMOS = 8;

    public CableRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(CableBE be, float partial, PoseStack ps, MultiBufferSource buffers,
                       int luz, int overlay) {
        // The finally block makes sure slot 4 is closed even if drawing throws.
        long t0 = Medicion.empezar(4);
        try {
            dibujar(be, partial, ps, buffers);
        } finally {
            Medicion.acabar(4, t0);
        }
    }

    private void dibujar(CableBE be, float partial, PoseStack ps,
                         MultiBufferSource buffers) {
        if (be.getLevel() == null) return;
        // Nada que pintar en la pasada de sombras de los shaders.
        if (CompatShaders.pasadaSombras()) return;
        BlockState estado = be.getBlockState();
        if (!(estado.getBlock() instanceof CableBlock)) return;

        // The mode frames are drawn before the level check, so they still show when the level is
        // zero or negative.
        dibujarModos(be, ps, buffers, estado);

        int d = be.nivel();
        if (d <= 0) return;
        float t = RelojAnimacion.segundos(be.getLevel().getGameTime(), partial);
        // Velocidad e intensidad suben con el nivel.
        float q = 0.6f + 0.4f * (d - 1) / 6f;
        // With q from the line above, level 1 gives q = 0.6 and v = 2 × (1.1 + 0.96) = 4.12. Level
        // 7 gives q = 1.0 and v = 5.4. Levels above 7 push q past 1.
        float v = 2f * (1.1f + 1.6f * q);

        Matrix4f pose = ps.last().pose();
        VertexConsumer vc = TiposRender.luz(buffers);

        for (Direction dir : Direction.values()) {
            CableBlock.Conexion con = estado.getValue(CableBlock.LADOS.get(dir));
            if (con == CableBlock.Conexion.NADA) continue;
            // Hasta la boquilla si da a una máquina; desde el centro si el
            // cable va recto por este eje.
            float fin = con.maquina() ? 0.375f : 0.5f;
            // The ribbon starts at the block centre only when RECTO's ordinal equals this axis's
            // ordinal plus one. Otherwise it starts at NUDO, where the hub sphere ends.
            float inicio = estado.getValue(CableBlock.RECTO).ordinal()
                    == dir.getAxis().ordinal() + 1 ? 0f : NUDO;

            Vector3f eje = new Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            int sig = dir.getAxisDirection().getStep();
            // The pulse phase uses world coordinates along the axis, so the pattern stays
            // continuous from one cable block to the next.
            float base = be.getBlockPos().get(dir.getAxis()) + 0.5f;
            // El fulgor corre hacia fuera si por este lado sale, hacia dentro si no.
            float haciaFuera = be.sale(dir) ? sig : -sig;

            // Both directions of the connection's own axis are skipped, which leaves four ribbon
            // sets, one on each face of the core. Each face sits FUNDA away from the centre.
            for (Direction ladoDir : Direction.values()) {
                if (ladoDir.getAxis() == dir.getAxis()) continue;
                Vector3f ladoV = new Vector3f(ladoDir.getStepX(), ladoDir.getStepY(), ladoDir.getStepZ());
                // The cross product of the run direction and the face normal gives the ribbon's
                // width direction, which lies flat on that face.
                Vector3f cara = new Vector3f(eje).cross(ladoV);
                Vector3f borde = new Vector3f(0.5f, 0.5f, 0.5f)
                        .add(new Vector3f(ladoV).mul(FUNDA));
                // Medio ancho de las tres cintas: halo, núcleo y cresta.
                Vector3f u1 = pose.transformDirection(new Vector3f(cara).mul(0.075f));
                Vector3f u2 = pose.transformDirection(new Vector3f(cara).mul(0.03125f));
                Vector3f u3 = pose.transformDirection(new Vector3f(cara).mul(0.01375f));

                Vector3f apto0 = null;
                float m0 = 0f, c0 = 0f;
                // The first sample only records its position and brightness. Every later sample
                // closes a quad back to the previous one.
                for (int i = 0; i <= TRAMOS; i++) {
                    float s = i / (float) TRAMOS;
                    float local = Mth.lerp(s, inicio, fin);
                    Vector3f centro = pose.transformPosition(
                            new Vector3f(eje).mul(local).add(borde));
                    // Pulso gaussiano que recorre el cable en diente de sierra.
                    float u0 = base + local * sig;
                    // u0 is doubled, so each block holds two pulses, and the phase shifts by v × t
                    // in the flow direction. The fractional part feeds the Gaussian: phase 0.5
                    // gives metal = 1, and phase 0 gives exp(-25), which is about 0.
                    float diente = u0 * 2f - haciaFuera * v * t;
                    float fase = diente - Mth.floor(diente);
                    float metal = (float) Math.exp(-Math.pow((fase - 0.5f) / 0.10f, 2));
                    // Brightness ranges from q / 2 between pulses to q at a pulse peak.
                    float rel = q * (0.5f + 0.5f * metal);
                    if (apto0 != null) {
                        Luz.cinta(vc, apto0, centro, u1, u1,
                                0.2f, 0.5f, 1.0f,
                                0.45f * m0, 0.45f * rel);
                        Luz.cinta(vc, apto0, centro, u2, u2,
                                0.45f, 0.80f, 1.0f, m0, rel);
                        // The thin crest ribbon is emitted only where either end of the segment is
                        // noticeably lit, which saves geometry between pulses.
                        if (c0 > 0.05f || metal > 0.05f)
                            Luz.cinta(vc, apto0, centro, u3, u3,
                                    0.9f, 0.97f, 1.0f, q * c0, q * metal);
                    }
                    // Carries this sample forward as the start of the next segment.
                    apto0 = centro; m0 = rel;
                    c0 = metal;
                }
            }
        }
    }

    /**
     * Marco de color en cada boquilla hacia una máquina con modo SACA
     * (naranja) o METE (azul).
     */
    private void dibujarModos(CableBE be, PoseStack ps, MultiBufferSource buffers,
                              BlockState estado) {
        // The buffer is requested lazily, so none is asked for when no nozzle has a colourable
        // mode.
        VertexConsumer vc = null;
        Matrix4f pose = ps.last().pose();
        for (Direction dir : Direction.values()) {
            CableBE.Modo m = be.modo(dir);
            if (!estado.getValue(CableBlock.LADOS.get(dir)).maquina()
                    || (m != CableBE.Modo.SACA && m != CableBE.Modo.METE)) continue;
            if (vc == null)
                vc = buffers.getBuffer(TiposRender.fluidoTuberia(BLANCO));
            // SACA is orange (1.00, 0.69, 0.23); METE is blue (0.31, 0.71, 1.00).
            float cr = m == CableBE.Modo.SACA ? 1.00f : 0.31f;
            float cg = m == CableBE.Modo.SACA ? 0.69f : 0.71f;
            float cb = m == CableBE.Modo.SACA ? 0.23f : 1.00f;
            Vector3f eje = new Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            // u and v are the two world axes perpendicular to the nozzle direction, and they span
            // the frame's plane.
            Vector3f u = dir.getAxis() == Direction.Axis.X
                    ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
            Vector3f v = dir.getAxis() == Direction.Axis.Z
                    ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, 1);
            // The frame sits 0.371 out from the block centre toward the nozzle face.
            Vector3f centro = new Vector3f(0.5f, 0.5f, 0.5f)
                    .fma(0.371f, eje);
            float s = 0.2375f;
            float g = 0.1375f;
            // The four quads make a square ring of half-side s around a hole of half-side g. The
            // first two are full-width top and bottom bands, and the last two fill the left and
            // right gaps between them.
            anillo(vc, pose, centro, u, v, -s, s, g, s, cr, cg, cb, dir);
            anillo(vc, pose, centro, u, v, -s, s, -s, -g, cr, cg, cb, dir);
            anillo(vc, pose, centro, u, v, -s, -g, -g, g, cr, cg, cb, dir);
            anillo(vc, pose, centro, u, v, g, s, -g, g, cr, cg, cb, dir);
        }
    }

    /** Un quad del marco, entre (u0, v0) y (u1, v1) alrededor de {@code c}. */
    private static void anillo(VertexConsumer vc, Matrix4f pose, Vector3f c,
                               Vector3f u, Vector3f v,
                               float u0, float u1, float v0, float v1,
                               float r, float g, float b, Direction normal) {
        // The corners go in order around the rectangle, with UVs running over the whole 0..1
        // texture square.
        vertice(vc, pose, new Vector3f(c).fma(u0, u).fma(v0, v), 0f, 0f,
                r, g, b, normal);
        vertice(vc, pose, new Vector3f(c).fma(u0, u).fma(v1, v), 0f, 1f,
                r, g, b, normal);
        vertice(vc, pose, new Vector3f(c).fma(u1, u).fma(v1, v), 1f, 1f,
                r, g, b, normal);
        vertice(vc, pose, new Vector3f(c).fma(u1, u).fma(v0, v), 1f, 0f,
                r, g, b, normal);
    }

    private static void vertice(VertexConsumer vc, Matrix4f pose, Vector3f p,
                                float u, float v, float r, float g, float b,
                                Direction normal) {
        // Every frame vertex uses alpha 0.93, full light, no overlay, and the nozzle direction as
        // its normal.
        vc.addVertex(pose, p.x, p.y, p.z)
                .setColor(r, g, b, 0.93f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LUZ_PLENA)
                .setNormal(normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }

    @Override
    public int getViewDistance() {
        // The game skips this renderer for cables more than 64 blocks from the camera.
        return 64;
    }
}
