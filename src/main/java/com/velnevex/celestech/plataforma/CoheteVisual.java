/*
 * Exposes a PlataformaBE's rocket to GeckoLib as an animatable: it registers one AnimacionCohete
 * controller, keeps its own instance cache and takes its clock from the game time of the
 * platform's level.
 */
package com.velnevex.celestech.plataforma;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Animable GeckoLib del cohete de una PlataformaBE; su reloj es el tiempo
 * de juego del nivel de la plataforma.
 */
public final class CoheteVisual implements GeoAnimatable {

    private final PlataformaBE plataforma;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    public CoheteVisual(PlataformaBE plataforma) {
        this.plataforma = plataforma;
    }

    public PlataformaBE plataforma() {
        return plataforma;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The controller reads the platform's poseVisual through plataforma(), so this object must
        // stay tied to that platform.
        controladores.add(new AnimacionCohete(this));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object objeto) {
        // With no level yet the clock stays at 0; AnimacionCohete.adjustTick still replaces the
        // tick with the pose clock whenever a pose exists.
        return plataforma.getLevel() == null ? 0d : plataforma.getLevel().getGameTime();
    }

}
