// Stand-in for Minecraft's WritableRegistry (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
  Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info);
  boolean isEmpty();
}
