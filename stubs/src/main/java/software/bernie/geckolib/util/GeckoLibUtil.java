// Stand-in for GeckoLib's GeckoLibUtil (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.InstancedAnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
  private GeckoLibUtil() {}

  public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
    // Singleton caching here depends only on implementing SingletonGeoAnimatable; GeckoLib treats
    // any animatable that is neither an Entity nor a BlockEntity as a singleton.
    return createInstanceCache(animatable, animatable instanceof SingletonGeoAnimatable);
  }
  public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable, boolean singletonObject) {
    return singletonObject ? new SingletonAnimatableInstanceCache(animatable) : new InstancedAnimatableInstanceCache(animatable);
  }
}
