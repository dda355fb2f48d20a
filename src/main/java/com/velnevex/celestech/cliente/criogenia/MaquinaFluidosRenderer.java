package com.velnevex.celestech.cliente.criogenia;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.GeoModel;

/** Renderer compartido de las máquinas de fluidos: modelo (.geo/.png/.animation) + programa de luces según estado. */
public class MaquinaFluidosRenderer extends RendererMaquina<MaquinaFluidosBE> {

    // se comparte entre todos los renderers de fluidos
    private static final LucesFluidos LUCES = new LucesFluidos();

    public MaquinaFluidosRenderer(BlockEntityRendererProvider.Context ctx) {
        // The context is not used; the model alone decides what is drawn.
        super(new Modelo());
    }

    @Override protected ProgramaLuces<MaquinaFluidosBE> programaLuces() { return LUCES; }

    /** Misma pantalla real que verías conectada, simulada en seco para la imagen del monitor. */
    @Override protected PantallaEnMonitor pantallaEnMonitor(MaquinaFluidosBE m) {
        return PantallasFluidos.enMonitor(m);
    }

    // el modelo se sale hacia arriba: sin esto se recortaría según el cubo base
    @Override
    public AABB getRenderBoundingBox(MaquinaFluidosBE m) {
        // The box grows 1.2 blocks upward and then 0.5 on every side, so it spans from y-0.5 to
        // y+2.7 around the block.
        return new AABB(m.getBlockPos()).expandTowards(0, 1.2, 0).inflate(0.5);
    }

    /** El id de la máquina decide el modelo, la textura y las animaciones. */
    private static final class Modelo extends GeoModel<MaquinaFluidosBE> {
        private record Recursos(ResourceLocation geo, ResourceLocation textura, ResourceLocation animaciones) {}
        /**
         * Cache per machine id so each id builds its three ResourceLocations only once; every
         * renderer shares it because it is static.
         */
        private static final Map<String, Recursos> RECURSOS = new HashMap<>();

        private static Recursos de(MaquinaFluidosBE m) {
            // The id goes straight into the paths, so it must be a valid resource path; e.g. id
            // "x" gives geo/block/x.geo.json, textures/block/x.png and
            // animations/block/x.animation.json.
            return RECURSOS.computeIfAbsent(m.idMaquina(), id -> new Recursos(
                    CelesTech.id("geo/block/" + id + ".geo.json"),
                    CelesTech.id("textures/block/" + id + ".png"),
                    CelesTech.id("animations/block/" + id + ".animation.json")));
        }
        @Override public ResourceLocation getModelResource(MaquinaFluidosBE m) { return de(m).geo(); }
        @Override public ResourceLocation getTextureResource(MaquinaFluidosBE m) { return de(m).textura(); }
        @Override public ResourceLocation getAnimationResource(MaquinaFluidosBE m) { return de(m).animaciones(); }
    }
}
