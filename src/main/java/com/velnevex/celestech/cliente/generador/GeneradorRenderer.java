/*
 * Draws the generator block entity through the shared machine renderer and adds the extra effects
 * used by the black-hole and neutron-star families. For those families, despuesDeDibujar runs
 * after the model has been drawn. It takes a fade-in strength from encendido(), builds a
 * block-local matrix, and hands the camera vectors to the Penrose or stabiliser effects.
 * huesoDibujado fills the colectores array with collector bone positions while the bones are
 * drawn, so it has to run before despuesDeDibujar in the same frame. despuesDeDibujar then clears
 * that array. The render box and the off-screen flag are widened for the tall neutron-star
 * effects.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

public class GeneradorRenderer extends RendererMaquina<GeneradorBE> {

    private static final MonitorGenerador MONITOR = new MonitorGenerador();
    private static final LucesGenerador LUCES = new LucesGenerador();

    /**
     * Holds the centres of the collector bones, slots 0 to 3, as recorded by huesoDibujado during
     * the current model draw. Only the Penrose effects read it. One renderer instance serves every
     * generator, so the array is shared per frame rather than per machine.
     */
    private final Vector3f[] colectores = new Vector3f[4];

    /**
     * Maps each generator to {strength 0..1, timestamp in milliseconds of the last update}. A
     * timestamp of 0 marks an entry that has never been updated.
     */
    private final Map<GeneradorBE, double[]> encendido = new MapaDeMaquinas<>();

    /**
     * Extra padding in blocks added on every side of the render bounding box.
     */
    private static final double MARGEN = 2.0;

    public GeneradorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new GeneradorModel());
        addRenderLayer(new CapaAstro<>(this));
    }

    @Override
    protected ContenidoMonitor<GeneradorBE> contenidoMonitor() {
        return MONITOR;
    }

    @Override
    protected ProgramaLuces<GeneradorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(GeneradorBE generador) {
        return GeneradorScreen.enMonitor(generador);
    }

    @Override
    protected void despuesDeDibujar(GeneradorBE generador, float partialTick,
                                    PoseStack poseStack, MultiBufferSource buffers) {
        EfectosGenerador.actualizar(generador);
        FamiliaAstro f = generador.familia();
        // Only these two families have extra effects, and both need the level's game time for the
        // animation clock.
        if ((f == FamiliaAstro.AGUJEROS || f == FamiliaAstro.NEUTRONES)
                && generador.getLevel() != null) {
            float t = RelojAnimacion.segundos(generador.getLevel().getGameTime(), partialTick);
            float fuerza = encendido(generador);
            if (f == FamiliaAstro.AGUJEROS) {
                // The Penrose feed is drawn whatever the strength, so it stays visible while the
                // effects fade in or out.
                AlimentacionPenrose.dibujar(generador, t, poseStack, buffers);
            }
            // Below 0.01 the effects would be practically invisible, so building their geometry is
            // skipped.
            if (fuerza > 0.01F) {
                poseStack.pushPose();
                // The matrix moves to the block's horizontal centre, turns to the machine's facing
                // and scales by 1/16 so effects can be placed in model pixel units. It is copied
                // before popPose because the pushed pose is discarded afterwards.
                poseStack.translate(0.5, 0.0, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(generador.giroFrente()));
                poseStack.scale(0.0625F, 0.0625F, 0.0625F);
                Matrix4f m = new Matrix4f(poseStack.last().pose());
                poseStack.popPose();
                Camera camara =
                        Minecraft.getInstance().gameRenderer.getMainCamera();
                VertexConsumer vc = TiposRender.luz(buffers);
                if (f == FamiliaAstro.AGUJEROS) {
                    EfectosPenrose.dibujar(generador, t, fuerza, m, vc,
                            camara.getLeftVector(), camara.getUpVector(), colectores);
                } else {
                    EfectosEstabilizador.dibujar(generador, t, fuerza, m, vc,
                            camara.getLeftVector(), camara.getUpVector());
                }
            }
        }
        // The array is cleared even when no effect ran, so positions from this generator cannot be
        // reused by the next generator drawn with the same renderer.
        Arrays.fill(colectores, null);
    }

    @Override
    protected void huesoDibujado(GeoBone hueso, Matrix4f pose) {
        String n = hueso.getName();
        // Accepts names like "colector_2_brillo". Index 9 is the character right after the
        // 9-letter "colector_" prefix, and the length guard keeps charAt(9) in range.
        if (!n.startsWith("colector_") || !n.endsWith("_brillo") || n.length() <= 9) return;
        int k = n.charAt(9) - '0';
        // Digits outside 0..3 and non-digits fall outside the array and are ignored.
        if (k >= 0 && k < colectores.length) colectores[k] = centro(hueso, pose);
    }

    private float encendido(GeneradorBE g) {
        double[] e = encendido.computeIfAbsent(g, k -> new double[]{0, 0});
        long ahora = Util.getMillis();
        // The first update uses dt 0. Later steps are capped at 0.1 s, so a long pause between
        // frames cannot jump the strength all at once.
        double dt = e[1] == 0 ? 0 : Math.min(0.1, (ahora - e[1]) / 1000.0);
        e[1] = ahora;
        boolean on = g.astroDibujado() != null && g.encendido();
        // Rises at 1/3 per second and falls at 1/2 per second, clamped to 0..1. Example: powered
        // with frames 50 ms apart, each frame adds 0.05/3 ≈ 0.0167, so a full fade-in takes 3 s of
        // rendering and a fade-out takes 2 s.
        e[0] = Math.max(0, Math.min(1, e[0] + (on ? dt / 3.0 : -dt / 2.0)));
        return (float) e[0];
    }

    @Override
    public boolean shouldRenderOffScreen(GeneradorBE generador) {
        // Neutron-star generators keep rendering when their block is outside the view, matching
        // their much taller box.
        return generador.familia() == FamiliaAstro.NEUTRONES;
    }

    @Override
    public AABB getRenderBoundingBox(GeneradorBE generador) {
        FamiliaAstro f = generador.familia();
        BlockPos p = generador.getBlockPos();
        int m = Math.max(f.medioAncho(), f.medioFondo());
        double alto = f.alto() + (f == FamiliaAstro.NEUTRONES ? 32 : 0.5);
        // The box spans the larger horizontal half-size m on both axes plus one block and MARGEN.
        // Example: block at x=0 with m=2 gives x from -5 to 6. The height is the family height
        // plus 32 for neutron stars or 0.5 otherwise, with MARGEN below and above.
        return new AABB(p.getX() - m - 1 - MARGEN, p.getY() - MARGEN, p.getZ() - m - 1 - MARGEN,
                p.getX() + 2 + m + MARGEN, p.getY() + alto + MARGEN, p.getZ() + 2 + m + MARGEN);
    }

    @Override
    protected boolean puedeOcultarse(GeneradorBE g) {
        // Hiding is only allowed while the generadoresEnVista switch is on, and then only if the
        // base renderer also allows it.
        return Interruptores.generadoresEnVista && super.puedeOcultarse(g);
    }
}
