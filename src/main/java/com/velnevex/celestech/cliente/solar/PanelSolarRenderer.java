package com.velnevex.celestech.cliente.solar;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.solar.PanelSolarBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Renderer del panel solar. El movimiento del soporte lo pone el modelo por hueso. */
public class PanelSolarRenderer extends RendererMaquina<PanelSolarBE> {

    private static final LucesPanel LUCES = new LucesPanel();

    public PanelSolarRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new PanelSolarModel());
    }

    @Override
    protected ProgramaLuces<PanelSolarBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(PanelSolarBE m) {
        return PanelSolarScreen.enMonitor(m);
    }

    /**
     * Culling holgado: el soporte sobresale por encima del bloque y barre su plaza al rotar;
     * más alto cuando está desplegado.
     */
    @Override
    public AABB getRenderBoundingBox(PanelSolarBE p) {
        BlockPos bp = p.getBlockPos();
        // Four blocks wide centered on the block (-1.5 to +2.5) to cover the sweep of the mount as
        // it rotates; 6.2 of height when deployed versus 2.4 when stowed.
        return new AABB(bp.getX() - 1.5, bp.getY(), bp.getZ() - 1.5,
                bp.getX() + 2.5, bp.getY() + (p.estado().fuera() ? 6.2 : 2.4), bp.getZ() + 2.5);
    }
}
