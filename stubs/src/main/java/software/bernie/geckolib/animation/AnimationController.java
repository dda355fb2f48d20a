// Stand-in for GeckoLib's AnimationController (GeckoLib cannot be had here): the controller's state machine, no bones.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.animation.keyframe.event.CustomInstructionKeyframeEvent;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Asks its handler which animation to play and keeps what is playing: the current animation, a
 * triggered one that overrides the handler, the transition in progress and the controller's clock.
 */
public class AnimationController<T extends GeoAnimatable> {
  protected final T animatable;
  protected final String name;
  protected final AnimationStateHandler<T> stateHandler;
  protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
  protected int transitionLength;
  protected Function<T, Double> animationSpeedModifier = a -> 1.0;
  protected CustomKeyframeHandler<T> customKeyframeHandler;
  @Nullable protected RawAnimation currentRawAnimation;
  @Nullable protected RawAnimation triggeredAnimation;
  protected State animationState = State.STOPPED;
  protected boolean shouldResetTick;
  protected double tickOffset;
  protected double transitionStart;
  protected final Map<String, BoneAnimationQueue> boneAnimationQueues = new HashMap<>();

  public AnimationController(T animatable, AnimationStateHandler<T> handler) { this(animatable, "base_controller", 0, handler); }
  public AnimationController(T animatable, int transitionTicks, AnimationStateHandler<T> handler) {
    this(animatable, "base_controller", transitionTicks, handler);
  }
  public AnimationController(T animatable, String name, AnimationStateHandler<T> handler) { this(animatable, name, 0, handler); }
  public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
    this.animatable = animatable; this.name = name; this.transitionLength = transitionTicks; this.stateHandler = handler;
  }

  public String getName() { return name; }
  public T getAnimatable() { return animatable; }
  public State getAnimationState() { return animationState; }
  @Nullable public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
  @Nullable public RawAnimation getTriggeredAnimation() { return triggeredAnimation; }
  public boolean isPlayingTriggeredAnimation() { return triggeredAnimation != null && animationState != State.STOPPED; }
  public int getTransitionLength() { return transitionLength; }

  public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
    triggerableAnimations.put(animName, animation);
    return this;
  }
  public AnimationController<T> transitionLength(int ticks) { this.transitionLength = ticks; return this; }
  public AnimationController<T> setAnimationSpeed(double speed) { return setAnimationSpeedHandler(a -> speed); }
  public AnimationController<T> setAnimationSpeedHandler(Function<T, Double> handler) { this.animationSpeedModifier = handler; return this; }
  public AnimationController<T> setCustomInstructionKeyframeHandler(CustomKeyframeHandler<T> handler) {
    this.customKeyframeHandler = handler;
    return this;
  }

  public boolean tryTriggerAnimation(String animName) {
    RawAnimation anim = triggerableAnimations.get(animName);
    if (anim == null) return false;
    triggeredAnimation = anim;
    if (animationState == State.STOPPED) {
      animationState = State.TRANSITIONING;
      shouldResetTick = true;
    }
    return true;
  }
  public void stopTriggeredAnimation(@Nullable String animName) {
    if (triggeredAnimation != null && (animName == null || triggeredAnimation == triggerableAnimations.get(animName))) {
      triggeredAnimation = null;
      forceAnimationReset();
    }
  }

  /** Sets what plays next; a different animation restarts the clock and blends for transitionLength ticks. */
  public void setAnimation(RawAnimation animation) {
    // GeckoLib also builds the clip's keyframe queue from the loaded model here and stops when
    // that fails; this stub only records the animation and resets the clock.
    if (animation == null || animation.getAnimationStages().isEmpty()) {
      stop();
      return;
    }
    if (animationState == State.STOPPED || !Objects.equals(animation, currentRawAnimation)) {
      currentRawAnimation = animation;
      shouldResetTick = true;
      animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
    }
  }
  public void forceAnimationReset() { currentRawAnimation = null; }
  public void stop() { animationState = State.STOPPED; }

  /**
   * One step of the controller at the animatable's tick: runs the handler (unless a triggered
   * animation is playing) and returns this controller's own animation time.
   */
  public double process(AnimationState<T> state, double tick) {
    state.withController(this);
    // GeckoLib plays a triggered animation only until it finishes, then clears it and asks the
    // handler again; this stub tracks no clip length, so the triggered animation stays until
    // stopTriggeredAnimation is called.
    if (triggeredAnimation != null) {
      if (!Objects.equals(currentRawAnimation, triggeredAnimation)) {
        currentRawAnimation = triggeredAnimation;
        shouldResetTick = true;
        animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
      }
    } else if (stateHandler.handle(state) == PlayState.STOP) {
      stop();
      return 0.0;
    }
    if (shouldResetTick) transitionStart = tick;
    double t = adjustTick(tick);
    // GeckoLib checks the controller's own elapsed time against transitionLength and then restarts
    // the clock, so the animation itself begins at zero; here the time keeps running from the
    // transition start.
    if (animationState == State.TRANSITIONING && tick - transitionStart >= transitionLength) animationState = State.RUNNING;
    state.animationTick = t;
    return t;
  }

  /** The controller's time since its animation started, scaled by the speed handler. */
  protected double adjustTick(double tick) {
    if (shouldResetTick) {
      tickOffset = tick;
      shouldResetTick = false;
    }
    return animationSpeedModifier.apply(animatable) * Math.max(tick - tickOffset, 0.0);
  }

  /** One queue per bone of the model being animated. */
  protected void createInitialQueues(Collection<GeoBone> bones) {
    boneAnimationQueues.clear();
    for (GeoBone b : bones) boneAnimationQueues.put(b.getName(), new BoneAnimationQueue(b));
  }
  public Map<String, BoneAnimationQueue> getBoneAnimationQueues() { return boneAnimationQueues; }

  public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

  @FunctionalInterface
  public interface AnimationStateHandler<A extends GeoAnimatable> {
    PlayState handle(AnimationState<A> state);
  }

  @FunctionalInterface
  public interface CustomKeyframeHandler<A extends GeoAnimatable> {
    void handle(CustomInstructionKeyframeEvent<A> event);
  }
}
