// Stand-in for GeckoLib's GeoEntity (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
  /** Plays a controller's triggerable animation on this entity's own animations. */
  default void triggerAnim(@Nullable String controllerName, String animName) {
    getAnimatableInstanceCache().getManagerForId(((Entity) this).getId()).tryTriggerAnimation(controllerName, animName);
  }
  default void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
    getAnimatableInstanceCache().getManagerForId(((Entity) this).getId()).stopTriggeredAnimation(controllerName, animName);
  }
  @Override default double getTick(Object entity) { return ((Entity) entity).tickCount; }
}
