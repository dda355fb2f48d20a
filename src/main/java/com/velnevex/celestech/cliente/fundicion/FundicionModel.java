/*
 * GeckoLib model for the foundry block. It returns fixed geometry, texture and animation
 * resources, and on each custom-animation pass hands the pose to CoreografiaFundicion.posar,
 * keeping the returned Momento.
 */
package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.fundicion.FundicionBE;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo de la Fundición Estelar. Las poses de cada fotograma las calcula
 * {@link CoreografiaFundicion}.
 */
public class FundicionModel extends GeoModel<FundicionBE> {

    private static final ResourceLocation GEO =
        CelesTech.id("geo/block/fundicion_estelar.geo.json");
    private static final ResourceLocation TEXTURA =
        CelesTech.id("textures/block/fundicion_estelar.png");
    private static final ResourceLocation ANIMACIONES =
        CelesTech.id("animations/block/fundicion_estelar.animation.json");

    /**
     * El último momento de la coreografía que posó el modelo.
     */
    CoreografiaFundicion.Momento momento = new CoreografiaFundicion.Momento();

    @Override
    public ResourceLocation getModelResource(FundicionBE tile) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(FundicionBE tile) {
        return TEXTURA;
    }

    @Override
    public ResourceLocation getAnimationResource(FundicionBE tile) {
        return ANIMACIONES;
    }

    @Override
    public void setCustomAnimations(FundicionBE tile, long instanceId, AnimationState<FundicionBE> ctx) {
        // Replaced on every pass, so readers in this package see the last posed frame, or the
        // default Momento before the first pass.
        momento = CoreografiaFundicion.posar(tile, this, ctx.getPartialTick());
    }
}
