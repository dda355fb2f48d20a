// Stand-in for Minecraft's DefaultedRegistry (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
  ResourceLocation getDefaultKey();
}
