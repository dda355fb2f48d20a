/*
 * Supplies GeckoLib with an instance cache, a single controller that loops the idle animation, and
 * a skin name that callers set before each draw. Animation time comes from RenderUtil's current
 * tick, not from the object passed in.
 */
package com.velnevex.celestech.cliente.meteorito;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtil;

/** Animable GeckoLib del meteorito: animación de reposo en bucle y la piel
 *  que se va a dibujar. */
public class MeteoritoAnimable implements GeoAnimatable {

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.meteorito.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Holds "desconocido" until setPiel is called, and a shared instance keeps whichever skin was
     * set last.
     */
    private String piel = "desconocido";

    public String piel() {
        return piel;
    }

    public void setPiel(String piel) {
        this.piel = piel;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Zero transition ticks; setAndContinue on every evaluation keeps the idle loop playing.
        controladores.add(new AnimationController<>(this, "meteorito", 0,
                e -> e.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object objeto) {
        // The argument is ignored; every caller gets the global render tick.
        return RenderUtil.getCurrentTick();
    }
}
