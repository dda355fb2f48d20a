// Stand-in for Minecraft's TypedDataComponent (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
  @SuppressWarnings("unchecked")
  static <T> TypedDataComponent<T> of(DataComponentType<T> type, Object value) { return new TypedDataComponent<>(type, (T) value); }
}
