package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Dibuja la antena de rastreo con su modelo ({@link AntenaRastreoModel}), sus luces
 * ({@link LucesAntena}) y su pantalla en el monitor.
 */
public class AntenaRastreoRenderer extends RendererMaquina<AntenaRastreoBE> {

    private static final LucesAntena LUCES = new LucesAntena();

    public AntenaRastreoRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new AntenaRastreoModel());
    }

    @Override
    protected ProgramaLuces<AntenaRastreoBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(AntenaRastreoBE antena) {
        return AntenaRastreoScreen.enMonitor(antena);
    }
}
