/*
 * Plugs the security console into the shared machine renderer: the constructor hands the base
 * class its model, and the base class asks back through two overrides for the light program and
 * for the terminal screen shown on the monitor.
 */
package com.velnevex.celestech.cliente.seguridad;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Dibuja la consola de seguridad con su modelo ({@link ConsolaSeguridadModel}), sus luces
 * ({@link LucesConsolaSeguridad}) y su terminal en el monitor.
 */
public class ConsolaSeguridadRenderer extends RendererMaquina<TerminalSeguridadBE> {

    /**
     * One light program, held statically and shared by every console this renderer draws.
     */
    private static final LucesConsolaSeguridad LUCES = new LucesConsolaSeguridad();

    public ConsolaSeguridadRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new ConsolaSeguridadModel());
    }

    @Override
    protected ProgramaLuces<TerminalSeguridadBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(TerminalSeguridadBE terminal) {
        return TerminalSeguridadScreen.enMonitor(terminal);
    }
}
