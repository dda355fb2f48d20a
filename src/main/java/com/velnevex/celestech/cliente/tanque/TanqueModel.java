/*
 * Resolves the GeckoLib model, texture and animation from the tank family's id, so each family
 * needs geo/block/<id>.geo.json, textures/block/<id>.png and animations/block/<id>.animation.json.
 */
package com.velnevex.celestech.cliente.tanque;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.tanque.TanqueBE;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class TanqueModel extends GeoModel<TanqueBE> {

    @Override
    public ResourceLocation getModelResource(TanqueBE be) {
        return CelesTech.id("geo/block/" + be.familia().id() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(TanqueBE be) {
        return CelesTech.id("textures/block/" + be.familia().id() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(TanqueBE be) {
        return CelesTech.id("animations/block/" + be.familia().id() + ".animation.json");
    }
}
