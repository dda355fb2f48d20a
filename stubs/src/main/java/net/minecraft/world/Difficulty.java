// Stand-in for Minecraft's Difficulty (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

public enum Difficulty {
  PEACEFUL,
  EASY,
  NORMAL,
  HARD;

  public int getId() { return ordinal(); }
}
