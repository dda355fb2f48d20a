/*
 * Draws the nebula condenser through the shared machine renderer, using a CondensadorModel to
 * drive the bones. Each render call first bakes the frame into the chunk when the machine is
 * formed, baking is active and this GEO is not yet baked. It then records two flags, whether the
 * frame is settled and whether it is in handover, before delegating to super.render. The base
 * class reads those flags back through armazonPropioEnChunk and inflar during that same call.
 * Light tinting depends on the current target, and the monitor content comes from
 * CondensadorScreen.enMonitor.
 */
package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.comun.ArmazonEnChunk;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Renderer del Condensador de Nebulosas: armazón horneado en el chunk, luces
 * tintadas según el objetivo y la GUI como pantalla en el monitor.
 */
public class CondensadorRenderer extends RendererMaquina<CondensadorBE> {

    /**
     * One shared light program serves every condenser, since programaLuces returns this same
     * instance for any block entity.
     */
    private static final LucesCondensador LUCES = new LucesCondensador();

    private static final ResourceLocation GEO =
            CelesTech.id("geo/block/condensador_nebulosas.geo.json");
    private static final ResourceLocation SPRITE = CelesTech.id("block/condensador_nebulosas");

    /**
     * Per-call state, not per-block: render overwrites both flags for each condenser right before
     * super.render, so they only hold for the block being drawn now.
     */
    private boolean armazonEnChunk;
    private boolean traspaso;

    /**
     * True only while in handover and only for bone names that ArmazonEnChunk lists for this GEO;
     * outside handover no bone is inflated.
     */
    @Override
    protected boolean inflar(GeoBone hueso) {
        // Durante el traspaso solo se inflan los huesos del armazón horneado.
        return traspaso && ArmazonEnChunk.huesos(GEO).contains(hueso.getName());
    }

    public CondensadorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new CondensadorModel());
    }

    /** Hornea o actualiza el armazón del condensador en el chunk. */
    public static void armazon(CondensadorBE c) {
        // GEO and SPRITE are the same pair used by the horneada, asentada and enTraspaso checks in
        // render, so all of them refer to one baked frame.
        ArmazonEnChunk.actualizar(c, GEO, SPRITE, 8f, 32f);
    }

    /** Asienta el armazón en el chunk si falta antes de pintar. */
    @Override
    public void render(CondensadorBE c, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int luz, int overlay) {
        // All three conditions gate baking, so a frame that is already baked is not rebuilt on
        // every frame.
        if (c.isFormado() && ArmazonEnChunk.activo
                && !ArmazonEnChunk.horneada(c, GEO))
            armazon(c);
        armazonEnChunk = ArmazonEnChunk.asentada(c, GEO);
        traspaso = ArmazonEnChunk.enTraspaso(c, GEO);
        // Must come after both flags are set, because the base render reads them through the
        // overrides below.
        super.render(c, partialTick, poseStack, buffers, luz, overlay);
    }

    /** Los huesos ocultos no se pintan. */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer,
                                  int luz, int overlay, int color) {
        // CondensadorModel hides boca_remolino_brillo and every galaxia_N_brillo bone each frame,
        // so their cubes are skipped in this pass.
        if (hueso.isHidden())
            return;
        super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
    }

    @Override
    protected boolean armazonPropioEnChunk() {
        return armazonEnChunk;
    }

    @Override
    protected ProgramaLuces<CondensadorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(CondensadorBE c) {
        return CondensadorScreen.enMonitor(c);
    }

    @Override
    protected int tinteLuz(String hueso, CondensadorBE c) {
        // Only nucleo_brillo, boca_remolino_brillo and bones starting with galaxia_ are tinted;
        // anillo_1, for example, returns plain white.
        if (!hueso.equals("nucleo_brillo") && !hueso.equals("boca_remolino_brillo")
                && !hueso.startsWith("galaxia_"))
            return 0xFFFFFF;
        ObjetoProfundo objeto = c.objetivo();
        // A present target decides on its own; gasEnriquecido is consulted only when there is no
        // target. A REMANENTE target gives 0xFFC890 even if the gas flag is off.
        boolean enriquecido = objeto != null ? objeto.tipo() == ObjetoProfundo.Tipo.REMANENTE
                : c.gasEnriquecido();
        return enriquecido ? 0xFFC890 : 0xFFFFFF;
    }

    /** Desplaza el origen del modelo respecto al bloque tras la rotación. */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        super.rotateBlock(facing, poseStack);
        // Applied after the facing rotation, so the half-block and two-block offset follows the
        // block's orientation.
        poseStack.translate(0.5f, 0.0f, 2f);
    }

    @Override
    public AABB getRenderBoundingBox(CondensadorBE c) {
        Vec3 centro = c.enMundo(0f, 0f, 0f);
        // Gives a 10×10 footprint centred on the block's world origin, running 8 blocks up from
        // its y with nothing below it.
        return new AABB(centro.x - 5.0D, centro.y, centro.z - 5.0D,
                centro.x + 5.0D, centro.y + 8.0D, centro.z + 5.0D);
    }

    @Override
    public int getViewDistance() {
        return 160;
    }

    @Override
    protected boolean usaArmazonAuto() {
        // Automatic framing is off because this renderer bakes its frame itself in armazon and
        // render.
        return false;
    }

    @Override
    protected double distanciaMallasLejos() {
        return 8.0;
    }
}
