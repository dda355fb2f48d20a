// Stand-in for GeckoLib's AnimationState (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** What a controller's handler sees each time it is asked which animation to play. */
public class AnimationState<T extends GeoAnimatable> {
  private final T animatable;
  private final float limbSwing, limbSwingAmount, partialTick;
  private final boolean isMoving;
  private AnimationController<T> controller;
  public double animationTick;

  public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
    this.animatable = animatable; this.limbSwing = limbSwing; this.limbSwingAmount = limbSwingAmount;
    this.partialTick = partialTick; this.isMoving = isMoving;
  }

  public T getAnimatable() { return animatable; }
  public float getLimbSwing() { return limbSwing; }
  public float getLimbSwingAmount() { return limbSwingAmount; }
  public float getPartialTick() { return partialTick; }
  public boolean isMoving() { return isMoving; }
  public double getAnimationTick() { return animationTick; }
  public AnimationController<T> getController() { return controller; }
  public AnimationState<T> withController(AnimationController<T> c) { this.controller = c; return this; }

  public void setAnimation(RawAnimation animation) { controller.setAnimation(animation); }
  public PlayState setAndContinue(RawAnimation animation) { setAnimation(animation); return PlayState.CONTINUE; }
  public boolean isCurrentAnimation(RawAnimation animation) { return java.util.Objects.equals(controller.getCurrentRawAnimation(), animation); }
  public void resetCurrentAnimation() { controller.forceAnimationReset(); }
}
