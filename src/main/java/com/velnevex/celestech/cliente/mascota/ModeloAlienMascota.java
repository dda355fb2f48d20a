package com.velnevex.celestech.cliente.mascota;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.mascota.AlienMascota;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;

/**
 * Encaja el modelo de la mascota con su textura de constelación y decide qué
 * cara queda a la vista: solo se muestra el hueso de la expresión actual, y la
 * boca abierta ({@code mouth_open}) solo con {@code HAPPY} y {@code SURPRISED}.
 */
public class ModeloAlienMascota extends DefaultedEntityGeoModel<AlienMascota> {

    /**
     * The array size must match the number of constellation values, since the static block reads
     * NOMBRES_CONSTELACION[0..3].
     */
    private static final ResourceLocation[] TEXTURAS = new ResourceLocation[4];

    static {
        for (int i = 0; i < TEXTURAS.length; i++) {
            TEXTURAS[i] = CelesTech.id(
                    "textures/entity/alien_mascota_" + AlienMascota.NOMBRES_CONSTELACION[i] + ".png");
        }
    }

    public ModeloAlienMascota() {
        super(CelesTech.id("alien_mascota"), true);
    }

    @Override
    public ResourceLocation getTextureResource(AlienMascota mascota) {
        // constelacion() is used directly as an index, so any value outside 0–3 throws an
        // exception here.
        return TEXTURAS[mascota.constelacion()];
    }

    @Override
    public void setCustomAnimations(AlienMascota animatable, long instanceId,
                                    AnimationState<AlienMascota> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        AlienMascota.Expresion actual = animatable.expresion();
        for (AlienMascota.Expresion e : AlienMascota.Expresion.values()) {
            // Every expression bone is hidden except the current one, so only one face shows at a
            // time.
            ocultar(e.hueso, e != actual);
        }
        boolean abierta = actual == AlienMascota.Expresion.HAPPY || actual == AlienMascota.Expresion.SURPRISED;
        ocultar("mouth_open", !abierta);
    }

    private void ocultar(String hueso, boolean ocultar) {
        GeoBone bone = this.getAnimationProcessor().getBone(hueso);
        // Bones missing from the model are skipped, so an expression without a bone does not fail.
        if (bone != null) {
            bone.setHidden(ocultar);
        }
    }
}
