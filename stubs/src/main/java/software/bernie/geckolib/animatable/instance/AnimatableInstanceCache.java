// Stand-in for GeckoLib's AnimatableInstanceCache (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/** Where an animatable keeps its animation managers (controllers and their state). */
public abstract class AnimatableInstanceCache {
  protected final GeoAnimatable animatable;

  protected AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }

  public abstract <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId);
}
