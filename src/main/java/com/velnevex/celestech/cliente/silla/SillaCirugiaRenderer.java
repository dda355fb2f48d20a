/*
 * Connects the surgery chair to the shared machine renderer: it passes up the chair's GeckoLib
 * model, returns its light program and gets each chair's monitor display from SillaCirugiaScreen.
 */
package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.silla.SillaCirugiaBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Renderer de la silla de cirugía: su programa de luces y su pantalla en el monitor.
 */
public class SillaCirugiaRenderer extends RendererMaquina<SillaCirugiaBE> {
    /**
     * Static, so every renderer and every chair share this one instance.
     */
    private static final LucesSilla LUCES = new LucesSilla();

    /**
     * The context is not used.
     */
    public SillaCirugiaRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new SillaCirugiaModel());
    }

    @Override
    protected ProgramaLuces<SillaCirugiaBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(SillaCirugiaBE silla) {
        return SillaCirugiaScreen.enMonitor(silla);
    }
}
