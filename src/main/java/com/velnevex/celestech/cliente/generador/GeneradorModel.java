package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo GeckoLib de los generadores: un juego de recursos (geometría, textura y
 * animaciones) por familia, más los movimientos procedurales de los huesos de las
 * familias de agujeros y de neutrones, aplicados tras los keyframes.
 */
public class GeneradorModel extends GeoModel<GeneradorBE> {

    private record Recursos(ResourceLocation geo, ResourceLocation textura, ResourceLocation animaciones) {}

    /**
     * Filled once for every family, so the lookups below always return a value for any non-null
     * family.
     */
    private static final Map<FamiliaAstro, Recursos> RECURSOS = new EnumMap<>(FamiliaAstro.class);

    static {
        for (FamiliaAstro f : FamiliaAstro.values()) {
            String m = f.modelo();
            RECURSOS.put(f, new Recursos(
                    CelesTech.id("geo/block/" + m + ".geo.json"),
                    CelesTech.id("textures/block/" + m + ".png"),
                    CelesTech.id("animations/block/" + m + ".animation.json")));
        }
    }

    @Override
    public ResourceLocation getModelResource(GeneradorBE generador) {
        return RECURSOS.get(generador.familia()).geo();
    }

    @Override
    public ResourceLocation getTextureResource(GeneradorBE generador) {
        return RECURSOS.get(generador.familia()).textura();
    }

    @Override
    public ResourceLocation getAnimationResource(GeneradorBE generador) {
        return RECURSOS.get(generador.familia()).animaciones();
    }

    /** Dirección del retroceso del hueso {@code rail}. */
    private static final float RETRO_X = 0.5286F;
    private static final float RETRO_Y = -0.8222F;
    private static final float RETRO_Z = 0.2114F;

    /**
     * Agujeros: retroceso del carril y sacudida amortiguada de la ergosfera después
     * de cada tragada.
     */
    private void agujeros(GeneradorBE g, float t) {
        // Bones looked up by name: if a model lacks one, that motion is skipped without error.
        GeoBone rail = this.getAnimationProcessor().getBone("rail");
        float patada = AlimentacionPenrose.retroceso(g, t);
        // The position is only set when the kick is nonzero, so at rest the keyframe position is
        // left alone.
        if (rail != null && patada != 0F) {
            rail.setPosX(-RETRO_X * patada);
            rail.setPosY(RETRO_Y * patada);
            rail.setPosZ(RETRO_Z * patada);
        }

        GeoBone ergo = this.getAnimationProcessor().getBone("ergosfera");
        float x = AlimentacionPenrose.desdeTragada(g, t);
        // A negative value means no swallow to react to.
        if (ergo != null && x >= 0F) {
            // amplitud de unos 3,4° que decae exponencialmente desde la tragada
            float a = 0.059341196F * (float) Math.exp(-2.3F * x);
            // Added to the keyframe rotation instead of replacing it, so it stacks on the authored
            // animation. Different frequencies on X and Z keep the wobble from tracing a flat
            // line.
            ergo.setRotX(ergo.getRotX() + a * Mth.sin(x * 15F));
            ergo.setRotZ(ergo.getRotZ() + a * 0.8F * Mth.cos(x * 13F));
        }
    }

    /** Desplazamiento vertical máximo de cada imán. */
    private static final float APRIETE = 1.3F;

    /** {nivel 0..1, t de la última muestra} por generador. */
    private static final Map<GeneradorBE, float[]> NIVEL = new MapaDeMaquinas<>();

    @Override
    public void setCustomAnimations(GeneradorBE g, long instanceId, AnimationState<GeneradorBE> estado) {
        // The keyframes are applied first; the procedural offsets below build on that pose.
        super.setCustomAnimations(g, instanceId, estado);
        if (g.getLevel() == null) {
            return; // sin mundo no hay reloj de juego
        }
        if (g.familia() == FamiliaAstro.AGUJEROS) {
            agujeros(g, RelojAnimacion.segundos(g.getLevel().getGameTime(), estado.getPartialTick()));
            return;
        }
        if (g.familia() != FamiliaAstro.NEUTRONES) {
            return;
        }

        // Neutrones: los imanes se acercan o se separan según el nivel de encendido.
        GeoBone inf = this.getAnimationProcessor().getBone("iman_inf");
        GeoBone sup = this.getAnimationProcessor().getBone("iman_sup");
        if (inf == null || sup == null) {
            return;
        }

        float t = RelojAnimacion.segundos(g.getLevel().getGameTime(), estado.getPartialTick());
        // On first sight a machine starts already at its end level, so rendering it does not
        // trigger a 4 s slide.
        float[] n = NIVEL.computeIfAbsent(g, k -> new float[]{g.encendido() ? 1F : 0F, t});

        // El nivel sube o baja a ritmo constante: de 0 a 1 en 4 s.
        float dt = Mth.clamp(t - n[1], 0F, 0.1F);
        n[1] = t;
        n[0] = Mth.clamp(n[0] + (g.encendido() ? dt : -dt) / 4.0F, 0F, 1F);

        float mojo = LucesGenerador.pulso(g, t);

        // Smoothstep of the linear level: the magnets start and stop gently even though the level
        // changes at a constant rate.
        float smooth = n[0] * n[0] * (3F - 2F * n[0]);
        float apriete = APRIETE * smooth * mojo;
        // Opposite signs move the two magnets symmetrically, up to APRIETE each.
        inf.setPosY(apriete);
        sup.setPosY(-apriete);
    }
}
