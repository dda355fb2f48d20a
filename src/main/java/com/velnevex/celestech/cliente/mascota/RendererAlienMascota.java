package com.velnevex.celestech.cliente.mascota;

import com.velnevex.celestech.mascota.AlienMascota;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderizador GeckoLib del alien mascota. Se apoya en {@link ModeloAlienMascota}.
 */
public class RendererAlienMascota extends GeoEntityRenderer<AlienMascota> {

    public RendererAlienMascota(EntityRendererProvider.Context contexto) {
        super(contexto, new ModeloAlienMascota());
        // Shadow radius in blocks under the pet.
        this.shadowRadius = 0.35F;
        // Capa de brillo automático de GeckoLib para las partes emisivas.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }
}
