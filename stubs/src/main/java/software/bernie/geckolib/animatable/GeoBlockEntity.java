// Stand-in for GeckoLib's GeoBlockEntity (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;
import software.bernie.geckolib.util.RenderUtil;

public interface GeoBlockEntity extends GeoAnimatable {
  /** Plays a controller's triggerable animation on this block entity's own animations. */
  default void triggerAnim(@Nullable String controllerName, String animName) {
    getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
  }
  default void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
    getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName, animName);
  }
  @Override default double getTick(Object blockEntity) { return RenderUtil.getCurrentTick(); }
}
