// Stand-in for GeckoLib's SingletonAnimatableInstanceCache (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable.instance;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/** One manager per instance id, for an object shared by many (an item). */
public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache {
  protected final Long2ObjectOpenHashMap<AnimatableManager<?>> managers = new Long2ObjectOpenHashMap<>();

  public SingletonAnimatableInstanceCache(GeoAnimatable animatable) { super(animatable); }

  @SuppressWarnings("unchecked")
  @Override public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
    return (AnimatableManager<T>) managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(animatable));
  }
}
