// Stand-in for GeckoLib's AnimationPointQueue (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation.keyframe;

import java.util.LinkedList;

/** Pending interpolation points of one axis of a bone. */
public final class AnimationPointQueue extends LinkedList<Double> {}
