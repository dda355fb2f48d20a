/*
 * Resolves the GeckoLib model, texture and animation for a processing machine from its type alone.
 * The locations are built once per type in a static block and looked up again on every call.
 */
package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.TipoProcesado;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo GeckoLib de las máquinas de procesado.
 *
 * <p>Un modelo, tres archivos según el tipo: {@code geo/block/<id>.geo.json},
 * {@code textures/block/<id>.png}, {@code animations/block/<id>.animation.json}.
 */
public class ProcesadoModel extends GeoModel<ProcesadoBE> {

    private record Recursos(ResourceLocation geo, ResourceLocation textura,
                            ResourceLocation animaciones) { }

    /**
     * Filled for every TipoProcesado constant before any lookup, so each getter finds an entry for
     * any non-null type. For a type whose id is "x", the entries are geo/block/x.geo.json,
     * textures/block/x.png and animations/block/x.animation.json.
     */
    private static final Map<TipoProcesado, Recursos> RECURSOS = new EnumMap<>(TipoProcesado.class);

    static {
        for (TipoProcesado t : TipoProcesado.values()) {
            String id = t.id();
            RECURSOS.put(t, new Recursos(
                    CelesTech.id("geo/block/" + id + ".geo.json"),
                    CelesTech.id("textures/block/" + id + ".png"),
                    CelesTech.id("animations/block/" + id + ".animation.json")));
        }
    }

    @Override
    public ResourceLocation getModelResource(ProcesadoBE maquina) {
        // All three getters read the same record, so model, texture and animation always belong to
        // one type.
        return RECURSOS.get(maquina.tipo()).geo();
    }

    @Override
    public ResourceLocation getTextureResource(ProcesadoBE maquina) {
        return RECURSOS.get(maquina.tipo()).textura();
    }

    @Override
    public ResourceLocation getAnimationResource(ProcesadoBE maquina) {
        return RECURSOS.get(maquina.tipo()).animaciones();
    }
}
