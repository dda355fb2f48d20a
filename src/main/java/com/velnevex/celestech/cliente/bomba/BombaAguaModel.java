/*
 * GeckoLib model for the water pump block entity. Every pump, whatever its state, uses the same
 * geometry, texture and animation files, which CelesTech.id resolves once into constants under the
 * mod's namespace. GeckoLib asks the model for each resource when drawing.
 */
package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bomba.BombaAguaBE;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BombaAguaModel extends GeoModel<BombaAguaBE> {

    private static final ResourceLocation GEO = CelesTech.id("geo/block/bomba_agua.geo.json");
    private static final ResourceLocation TEX = CelesTech.id("textures/block/bomba_agua.png");
    private static final ResourceLocation ANIM = CelesTech.id("animations/block/bomba_agua.animation.json");

    @Override
    public ResourceLocation getModelResource(BombaAguaBE bomba) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(BombaAguaBE bomba) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(BombaAguaBE animatable) {
        return ANIM;
    }
}
