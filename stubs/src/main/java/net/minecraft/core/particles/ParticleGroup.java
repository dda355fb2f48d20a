// Stand-in for Minecraft's ParticleGroup (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.particles;

/** A cap on how many particles of one group may live at once. */
public class ParticleGroup {
  private final int limit;

  public ParticleGroup(int limit) { this.limit = limit; }

  public int getLimit() { return limit; }
}
