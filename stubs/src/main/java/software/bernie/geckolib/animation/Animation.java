// Stand-in for GeckoLib's Animation (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

/** A named clip of a model's animation file; here only its name and length are kept. */
public record Animation(String name, double length, LoopType loopType) {
  /** What a clip does when it reaches its end. */
  public enum LoopType {
    DEFAULT, PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP;

    public boolean shouldPlayAgain() { return this == LOOP; }
  }
}
