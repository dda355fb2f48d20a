package com.velnevex.celestech.astillero;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * <p>Sujeto nulo del modelo que dibuja el astillero</p>
 */
public final class ParteVisual implements GeoAnimatable {

  /** El astillero dueño, que es quien vive en el mundo. */
  private final AstilleroBE astillero;
  /**
   * Built with false, so the cache is not tied to a single entity instance; this body belongs to a
   * block entity.
   */
  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

  public ParteVisual(AstilleroBE astillero) {
    this.astillero = astillero;
  }

  /**
   * The owner is the block entity that lives in the world; this object only lends it to the
   * renderer.
   */
  public AstilleroBE astillero() { return astillero; }

  /** El cuerpo es inerte; no lleva animaciones, solo huesos y posición. */
  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }

  /** Sin animaciones, el tiempo es indiferente, pero el motor lo pide. */
  @Override
  public double getTick(Object objeto) {
    // Before the block entity has a level there is no game time, so the tick falls back to zero
    // instead of throwing.
    return astillero.getLevel() == null ? 0.0D : astillero.getLevel().getGameTime();
  }
}
