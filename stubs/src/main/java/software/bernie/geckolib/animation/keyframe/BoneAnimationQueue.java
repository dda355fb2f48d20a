// Stand-in for GeckoLib's BoneAnimationQueue (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.cache.object.GeoBone;

/** A bone's nine axis queues (rotation, position, scale). */
public record BoneAnimationQueue(GeoBone bone, AnimationPointQueue rotationXQueue, AnimationPointQueue rotationYQueue,
    AnimationPointQueue rotationZQueue, AnimationPointQueue positionXQueue, AnimationPointQueue positionYQueue,
    AnimationPointQueue positionZQueue, AnimationPointQueue scaleXQueue, AnimationPointQueue scaleYQueue,
    AnimationPointQueue scaleZQueue) {
  public BoneAnimationQueue(GeoBone bone) {
    this(bone, new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(),
        new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue(), new AnimationPointQueue());
  }
}
