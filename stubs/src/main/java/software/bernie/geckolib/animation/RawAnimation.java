// Stand-in for GeckoLib's RawAnimation (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A queue of clips by name, each played once, looped, held or waited on. */
public final class RawAnimation {
  private final List<Stage> stages = new ArrayList<>();

  private RawAnimation() {}

  public static RawAnimation begin() { return new RawAnimation(); }
  public static RawAnimation copyOf(RawAnimation other) {
    RawAnimation r = begin();
    r.stages.addAll(other.stages);
    return r;
  }

  public RawAnimation thenPlay(String name) { return then(name, Animation.LoopType.PLAY_ONCE); }
  public RawAnimation thenLoop(String name) { return then(name, Animation.LoopType.LOOP); }
  public RawAnimation thenPlayAndHold(String name) { return then(name, Animation.LoopType.HOLD_ON_LAST_FRAME); }
  public RawAnimation thenWait(int ticks) { stages.add(new Stage(Stage.WAIT, Animation.LoopType.PLAY_ONCE, ticks)); return this; }
  public RawAnimation thenPlayXTimes(String name, int times) {
    for (int i = 0; i < times; i++) then(name, i == times - 1 ? Animation.LoopType.DEFAULT : Animation.LoopType.PLAY_ONCE);
    return this;
  }
  public RawAnimation then(String name, Animation.LoopType loop) { stages.add(new Stage(name, loop, 0)); return this; }

  public List<Stage> getAnimationStages() { return stages; }
  public int getStageCount() { return stages.size(); }

  /**
   * Compares the stage lists directly, whereas GeckoLib's RawAnimation treats two animations as
   * equal whenever their hash codes match.
   */
  @Override public boolean equals(Object o) { return this == o || o instanceof RawAnimation r && r.stages.equals(stages); }
  @Override public int hashCode() { return stages.hashCode(); }
  @Override public String toString() { return "RawAnimation{" + stages + "}"; }

  public record Stage(String animationName, Animation.LoopType loopType, int additionalTicks) {
    public static final String WAIT = "internal.wait";
  }
}
