package com.velnevex.celestech.cliente.item;

import com.velnevex.celestech.item.MaquinaGeoItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo GeckoLib del ítem de una máquina: expone la malla, textura y
 * animaciones leyéndolas del propio ítem ({@link MaquinaGeoItem}). Así basta
 * un modelo para todas.
 */
public class ModeloMaquinaItem extends GeoModel<MaquinaGeoItem> {

    @Override
    public ResourceLocation getModelResource(MaquinaGeoItem animatable) {
        // Mesh, texture and animations all come from the item itself, so one model instance can
        // serve every machine item.
        return animatable.geo();
    }

    @Override
    public ResourceLocation getTextureResource(MaquinaGeoItem animatable) {
        return animatable.textura();
    }

    @Override
    public ResourceLocation getAnimationResource(MaquinaGeoItem animatable) {
        return animatable.animaciones();
    }
}
