package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Renderer del Radar Estelar: dibuja el modelo con {@link RadarModel}, sus luminarias con
 * {@link LucesRadar}, enruta el monitor a {@link RadarScreen} y deja que {@link EfectosRadar}
 * prepare el lóbulo y los anillos. Lo común vive en {@link RendererMaquina}.
 */
public class RadarRenderer extends RendererMaquina<RadarBE> {
    private static final LucesRadar LUCES = new LucesRadar();

    public RadarRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new RadarModel());
    }

    @Override
    protected ProgramaLuces<RadarBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(RadarBE radar) {
        return RadarScreen.enMonitor(radar);
    }

    @Override
    protected void despuesDeDibujar(RadarBE radar, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        // This is called after the model, with the block's poseStack, so EfectosRadar can capture
        // the plate matrix.
        EfectosRadar.dibujar(radar, partialTick, poseStack);
    }

    @Override
    public boolean shouldRenderOffScreen(RadarBE radar) {
        // Effects can extend far beyond the block, so it is still drawn when the block is off
        // screen.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(RadarBE radar) {
        // Con algún efecto vivo o analizando, los efectos llegan lejos del bloque: caja infinita.
        if (radar.visual.intensidad > 0f || radar.visual.escaneo > 0f || radar.visual.destello > 0f
                || radar.estado() == EstadoRadar.ANALIZANDO) return AABB.INFINITE;
        BlockPos p = radar.getBlockPos();
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2, p.getX() + 3, p.getY() + 8, p.getZ() + 3);
    }
}
