// Stand-in for Minecraft's HolderOwner (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

public interface HolderOwner<T> {
  default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }
}
