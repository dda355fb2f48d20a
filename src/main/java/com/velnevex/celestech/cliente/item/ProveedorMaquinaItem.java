package com.velnevex.celestech.cliente.item;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/**
 * Proveedor de renderizado GeckoLib de las máquinas. Expone un único
 * renderizador ({@link RendererMaquinaItem}), creado la primera vez que se pide.
 */
public final class ProveedorMaquinaItem implements GeoRenderProvider {

    @Nullable
    private RendererMaquinaItem renderer;

    @Override
    public @Nullable BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
        // The renderer is created lazily on the first request and then reused for every later
        // call.
        if (this.renderer == null) {
            this.renderer = new RendererMaquinaItem();
        }
        return this.renderer;
    }
}
