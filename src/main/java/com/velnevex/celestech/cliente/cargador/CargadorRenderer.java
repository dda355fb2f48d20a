/*
 * Renders the charger through RendererMaquina, using CargadorModel for the geometry, a shared
 * LucesCargador for emissive lighting and CargadorScreen for the monitor. After the model is
 * drawn, each occupied slot's item is placed in its niche, rotated to match the block's facing.
 * The render bounding box is widened beyond the single block.
 */
package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class CargadorRenderer extends RendererMaquina<CargadorBE> {

    /**
     * All renderer instances share this one light program.
     */
    private static final LucesCargador LUCES = new LucesCargador();

    /**
     * Posición (X, Y en píxeles) de cada nicho donde se dibuja el ítem
     * de su ranura.
     */
    private static final float[][] NICHOS = {
            {-2.9f, 6.8f},
            { 2.9f, 6.8f},
            {-2.9f, 11.5f},
            { 2.9f, 11.5f}
    };
    /**
     * Like the niche coordinates, this is in pixels and is divided by 16 to give block units.
     */
    private static final float NICHO_Z = -6.6f;
    private static final float ESCALA_ITEM = 0.3f;

    public CargadorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new CargadorModel());
    }

    @Override
    protected ProgramaLuces<CargadorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(CargadorBE m) {
        return CargadorScreen.enMonitor(m);
    }

    /**
     * Dibuja el ítem de cada ranura ocupada en su nicho, orientado con
     * el bloque.
     */
    @Override
    protected void despuesDeDibujar(CargadorBE c, float partialTick,
                                    PoseStack ps, MultiBufferSource buffers) {
        Level level = c.getLevel();
        if (level == null) return;
        // Light is sampled at the block above, not at the charger's own position.
        int luz = LevelRenderer.getLightColor(level, c.getBlockPos().above());

        for (int i = 0; i < 4; i++) {
            ItemStack pila = c.ranuras().getStackInSlot(i);
            if (pila.isEmpty()) continue;
            ps.pushPose();
            // Moving to the block centre first makes rotateBlock turn the niches around the centre
            // rather than around a corner.
            ps.translate(0.5, 0.0, 0.5);
            rotateBlock(getFacing(c), ps);
            // Niche 0, for example, lands at (-2.9/16, 6.8/16, -6.6/16) ≈ (-0.181, 0.425, -0.4125)
            // blocks from the centre.
            ps.translate(NICHOS[i][0] / 16f, NICHOS[i][1] / 16f, NICHO_Z / 16f);
            ps.scale(ESCALA_ITEM, ESCALA_ITEM, ESCALA_ITEM);
            ps.mulPose(Axis.YP.rotationDegrees(180f)); // los ítems miran al frente
            Minecraft.getInstance().getItemRenderer().renderStatic(pila,
                    ItemDisplayContext.FIXED, luz, OverlayTexture.NO_OVERLAY,
                    ps, buffers, level, i);
            // Popping here stops each item's transform from carrying into the next slot.
            ps.popPose();
        }
    }

    /**
     * Caja generosa: el modelo sobresale del bloque hacia los lados y
     * hacia arriba.
     */
    @Override
    public AABB getRenderBoundingBox(CargadorBE c) {
        BlockPos p = c.getBlockPos();
        // The box spans three blocks on X and Z and 2.6 blocks upward. A charger at (10, 64, 10),
        // for example, gets (9, 64, 9) to (12, 66.6, 12).
        return new AABB(p.getX() - 1, p.getY(), p.getZ() - 1,
                p.getX() + 2, p.getY() + 2.6, p.getZ() + 2);
    }
}
