// Stand-in for GeckoLib's CustomInstructionKeyframeEvent (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;

/** A custom instruction keyframe reached while a clip plays. */
public record CustomInstructionKeyframeEvent<T extends GeoAnimatable>(T animatable, double animationTick,
    AnimationController<T> controller, String instructions) {
  public T getAnimatable() { return animatable; }
  public AnimationController<T> getController() { return controller; }
}
