// Stand-in for Minecraft's Position (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

public interface Position {
  double x();
  double y();
  double z();
}
