/*
 * Renders the structure loader block entity through the shared machine renderer, supplying only a
 * GeckoLib model built from one resource id.
 */
package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.ensamblador.CargadorEstructurasBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Dibuja el cargador de estructuras con su modelo GeckoLib.
 */
public class CargadorEstructurasRenderer extends RendererMaquina<CargadorEstructurasBE> {

    public CargadorEstructurasRenderer(BlockEntityRendererProvider.Context ctx) {
        // GeckoLib's defaulted block model derives the geometry, texture and animation locations
        // from this single id, so they must share its name.
        super(new DefaultedBlockGeoModel<>(CelesTech.id("cargador_estructuras")));
    }
}
