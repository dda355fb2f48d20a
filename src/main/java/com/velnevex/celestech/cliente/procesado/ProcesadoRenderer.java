package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.procesado.BloqueProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Renderer GeckoLib de las máquinas de procesado.
 *
 * <p>El programa de luces está en {@link LucesProcesado}; aquí solo se conecta con el
 * renderer común, el monitor y el tinte.
 */
public class ProcesadoRenderer extends RendererMaquina<ProcesadoBE> {

    /**
     * This is one shared instance, used both for the light program and for the tint.
     */
    private static final LucesProcesado LUCES = new LucesProcesado();

    public ProcesadoRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new ProcesadoModel());
    }

    @Override
    protected ProgramaLuces<ProcesadoBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(ProcesadoBE maquina) {
        return ProcesadoScreen.enMonitor(maquina);
    }

    @Override
    protected int tinteLuz(String hueso, ProcesadoBE maquina) {
        return LUCES.tinte(hueso, maquina);
    }

    // Cubre las dos celdas (base y parte) con un margen.
    @Override
    public AABB getRenderBoundingBox(ProcesadoBE maquina) {
        BlockPos p = maquina.getBlockPos();
        // If the block is not a BloqueProcesado, the second cell is assumed to be the one above.
        BlockPos parte = maquina.getBlockState().getBlock() instanceof BloqueProcesado b
                ? b.posParte(p, maquina.frente()) : p.above();
        // The two cells are joined and inflated by 0.4 so lights and the monitor are not culled
        // near the edges.
        return new AABB(p).minmax(new AABB(parte)).inflate(0.4);
    }
}
