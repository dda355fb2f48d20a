// Stand-in for GeckoLib's GeoAnimatable (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
  void registerControllers(AnimatableManager.ControllerRegistrar controllers);
  AnimatableInstanceCache getAnimatableInstanceCache();
  /** The animation clock, in ticks, for this object. */
  double getTick(Object object);

  default double getBoneResetTime() { return 1.0; }
  default boolean shouldPlayAnimsWhileGamePaused() { return false; }
  default Object animatableCacheOverride() { return null; }
}
