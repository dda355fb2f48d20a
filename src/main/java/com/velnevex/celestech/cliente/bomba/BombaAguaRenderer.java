/*
 * Draws the water pump through the shared machine renderer. It supplies the pump's GeckoLib model,
 * one shared light program and the pump's monitor screen, and after the model is drawn it draws
 * the hose from the pump to its target.
 */
package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class BombaAguaRenderer extends RendererMaquina<BombaAguaBE> {

    private static final LucesBomba LUCES = new LucesBomba();

    public BombaAguaRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new BombaAguaModel());
    }

    @Override
    protected ProgramaLuces<BombaAguaBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(BombaAguaBE bomba) {
        return BombaAguaScreen.enMonitor(bomba);
    }

    @Override
    protected void despuesDeDibujar(BombaAguaBE bomba, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        MangueraBomba.dibujar(bomba, partialTick, poseStack, buffers);
    }

    @Override
    public AABB getRenderBoundingBox(BombaAguaBE bomba) {
        BlockPos p = bomba.getBlockPos();
        // The box covers the block plus 1.5 on every side. When a hose target exists, the box
        // grows to also span that block plus 1.0, so culling keeps the hose drawn while only its
        // far end is in view.
        AABB caja = new AABB(p).inflate(1.5D);
        BlockPos destino = MangueraBomba.destino(bomba);
        return destino == null ? caja : caja.minmax(new AABB(destino).inflate(1.0D));
    }

    @Override
    public int getViewDistance() {
        return 64;
    }
}
