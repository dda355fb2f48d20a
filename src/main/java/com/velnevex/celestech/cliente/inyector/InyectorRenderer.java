/*
 * Renders the matter injector block entity through the shared machine renderer, giving it a
 * GeckoLib model from one resource id and a lights program that the base class asks for.
 */
package com.velnevex.celestech.cliente.inyector;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.inyector.InyectorBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Dibuja el inyector de materia con su modelo GeckoLib y le pone las luces
 * ({@link LucesInyector}).
 */
public class InyectorRenderer extends RendererMaquina<InyectorBE> {

    /**
     * Being static, this one lights instance is shared by every injector this renderer draws.
     */
    private static final LucesInyector LUCES = new LucesInyector();

    public InyectorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(CelesTech.id("inyector_materia")));
    }

    /**
     * Hook the base renderer calls to get the injector's lights.
     */
    @Override
    protected ProgramaLuces<InyectorBE> programaLuces() {
        return LUCES;
    }
}
