// Stand-in for Minecraft's DifficultyInstance (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

/** The regional difficulty handed to a spawning mob; here it is simply the level's difficulty. */
public class DifficultyInstance {
  private final Difficulty base;

  public DifficultyInstance(Difficulty base) {
    this.base = base;
  }

  public Difficulty getDifficulty() { return base; }

  /**
   * Only the id, 0 to 3, here; Minecraft scales it by world time, chunk age and moon phase.
   */
  public float getEffectiveDifficulty() { return base.getId(); }
}
