/*
 * Renderer for the thermoelectric generator block. It hands the shared RendererMaquina base a
 * GeckoLib model, the light program, the tint per bone and the screen shown on the machine's
 * monitor. The base class decides when each of these is called.
 */
package com.velnevex.celestech.cliente.termoelectrico;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;

public class GeneradorTermoRenderer extends RendererMaquina<GeneradorTermoBE> {

    /**
     * One instance serves every generator, since LucesGeneradorTermo keeps only constant colour
     * arrays and reads everything else from the generator passed in.
     */
    private static final LucesGeneradorTermo LUCES = new LucesGeneradorTermo();

    public GeneradorTermoRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new Modelo());
    }

    @Override
    protected ProgramaLuces<GeneradorTermoBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(GeneradorTermoBE g) {
        return GeneradorTermoScreen.enMonitor(g);
    }

    /**
     * Only the "llamas_brillo" bone changes colour: it turns blue when the generator's fuente() is
     * 2. Every other bone stays white.
     */
    @Override
    protected int tinteLuz(String hueso, GeneradorTermoBE g) {
        return LUCES.tinte(hueso, g);
    }

    @Override
    public AABB getRenderBoundingBox(GeneradorTermoBE g) {
        // The box starts as the block's 1×1×1 cube, is stretched 1.4 upward and then grown 0.4 on
        // every side. Relative to the block, it runs from -0.4 to 1.4 on X and Z and from -0.4 to
        // 2.8 on Y.
        return new AABB(g.getBlockPos()).expandTowards(0, 1.4, 0).inflate(0.4);
    }

    /**
     * Returns the same geometry, texture and animation file for every generator instance.
     */
    private static final class Modelo extends GeoModel<GeneradorTermoBE> {
        private static final ResourceLocation GEO =
                CelesTech.id("geo/block/generador_termoelectrico.geo.json");
        private static final ResourceLocation TEXTURA =
                CelesTech.id("textures/block/generador_termoelectrico.png");
        private static final ResourceLocation ANIMACIONES =
                CelesTech.id("animations/block/generador_termoelectrico.animation.json");

        @Override public ResourceLocation getModelResource(GeneradorTermoBE g) { return GEO; }
        @Override public ResourceLocation getTextureResource(GeneradorTermoBE g) { return TEXTURA; }
        @Override public ResourceLocation getAnimationResource(GeneradorTermoBE g) { return ANIMACIONES; }
    }
}
