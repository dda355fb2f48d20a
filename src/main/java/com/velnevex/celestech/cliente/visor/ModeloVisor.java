package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.item.GafasEstelaresItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * El modelo GeckoLib del Visor Estelar; las rutas de geometría, textura y
 * animación salen del nombre de modelo del ítem.
 */
public class ModeloVisor extends GeoModel<GafasEstelaresItem> {

    @Override
    public ResourceLocation getModelResource(GafasEstelaresItem visor) {
        // The path comes from the item's model name; a "x" model loads geo/armor/x.geo.json, and
        // the texture and animation must use the same name.
        return CelesTech.id("geo/armor/" + visor.modelo() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(GafasEstelaresItem visor) {
        return CelesTech.id("textures/armor/" + visor.modelo() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(GafasEstelaresItem visor) {
        return CelesTech.id("animations/armor/" + visor.modelo() + ".animation.json");
    }
}
