/*
 * Gives GeckoLib the geometry, texture and animation locations for the security console's block
 * entity; each getter ignores the entity passed in and returns a fixed constant, so every console
 * shares one model, texture and animation set.
 */
package com.velnevex.celestech.cliente.seguridad;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib: geometría, textura y animación que usa la consola de seguridad.
 */
public class ConsolaSeguridadModel extends GeoModel<TerminalSeguridadBE> {

    /**
     * Built once, when the class loads, from paths relative to the mod's resource folders.
     */
    private static final ResourceLocation GEO = CelesTech.id("geo/block/consola_seguridad.geo.json");
    private static final ResourceLocation TEX = CelesTech.id("textures/block/consola_seguridad.png");
    private static final ResourceLocation ANIM = CelesTech.id("animations/block/consola_seguridad.animation.json");

    @Override public ResourceLocation getModelResource(TerminalSeguridadBE o) { return GEO; }
    @Override public ResourceLocation getTextureResource(TerminalSeguridadBE o) { return TEX; }
    @Override public ResourceLocation getAnimationResource(TerminalSeguridadBE o) { return ANIM; }
}
