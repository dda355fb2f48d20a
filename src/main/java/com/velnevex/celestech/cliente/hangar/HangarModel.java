package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.hangar.HangarBE;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class HangarModel extends DefaultedBlockGeoModel<HangarBE> {

    public HangarModel() {
        super(CelesTech.id("hangar_drones"));
    }

    /* Categoría de medición del tiempo que cuesta la animación. */
    private static final int CAT_ANIMACION = Medicion.categoria("hangar_animacion");

    /**
     * Timing runs inside try/finally, so the measurement is closed even when the parent animation
     * throws.
     */
    @Override
    public void handleAnimations(HangarBE animatable, long instanceId, AnimationState<HangarBE> animationState, float partialTick) {
        /* Con la animación desactivada para medir, no se anima nada. */
        if (Ablacion.sinAnimacion) return;

        long medida = Medicion.empezar(CAT_ANIMACION);
        try {
            super.handleAnimations(animatable, instanceId, animationState, partialTick);
        } finally {
            Medicion.acabar(CAT_ANIMACION, medida);
        }
    }

    /** Oculta el interior con la escotilla cerrada, las bahías vacías y las antenas que no tocan. */
    @Override
    public void setCustomAnimations(HangarBE animatable, long instanceId, AnimationState<HangarBE> animationState) {
        // Only the effective CERRADO state hides the interior, so it stays visible while the hatch
        // is opening and closing.
        boolean cerrado = animatable.efectiva() == HangarBE.Escotilla.CERRADO;
        ocultar("interior", cerrado);
        // Bay indices are 0 to 3 in tieneBahia, but bones are numbered 1 to 4.
        for (int i = 0; i < 4; ++i) ocultar("bahia_" + (i + 1) + "_modulo", !animatable.tieneBahia(i));
        // Only one antenna bone stays visible; any antena() value outside 1 to 3 hides all of
        // them.
        for (int a = 1; a <= 3; ++a) ocultar("antena_" + a, animatable.antena() != a);
    }

    private void ocultar(String hueso, boolean oculto) {
        // A bone missing from the model is skipped quietly.
        getBone(hueso).ifPresent(b -> b.setHidden(oculto));
    }
}
