// Stand-in for Minecraft's DataComponentHolder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

import javax.annotation.Nullable;

public interface DataComponentHolder {
  DataComponentMap getComponents();

  @Nullable default <T> T get(DataComponentType<? extends T> type) { return getComponents().get(type); }
  default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return getComponents().getOrDefault(type, fallback); }
  default boolean has(DataComponentType<?> type) { return getComponents().has(type); }
}
