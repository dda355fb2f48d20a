// Stand-in for GeckoLib's InstancedAnimatableInstanceCache (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/** One manager for the one object that owns the cache (a block entity, an entity). */
public class InstancedAnimatableInstanceCache extends AnimatableInstanceCache {
  protected AnimatableManager<?> manager;

  public InstancedAnimatableInstanceCache(GeoAnimatable animatable) { super(animatable); }

  @SuppressWarnings("unchecked")
  @Override public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
    if (manager == null) manager = new AnimatableManager<>(animatable);
    return (AnimatableManager<T>) manager;
  }
}
