// Stand-in for Minecraft's IdMap (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import javax.annotation.Nullable;

public interface IdMap<T> extends Iterable<T> {
  int DEFAULT = -1;
  int getId(T value);
  @Nullable T byId(int id);
  int size();
  default T byIdOrThrow(int id) {
    T v = byId(id);
    if (v == null) throw new IllegalArgumentException("No value with id " + id);
    return v;
  }
}
