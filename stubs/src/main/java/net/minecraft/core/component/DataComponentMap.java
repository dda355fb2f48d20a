// Stand-in for Minecraft's DataComponentMap (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;

/** Read-only components by type. */
@SuppressWarnings("unchecked")
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
  DataComponentMap EMPTY = new Simple(Map.of());

  @Nullable <T> T get(DataComponentType<? extends T> type);
  Set<DataComponentType<?>> keySet();

  default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
    T v = get(type);
    return v != null ? v : fallback;
  }
  default boolean has(DataComponentType<?> type) { return get(type) != null; }
  default int size() { return keySet().size(); }
  default boolean isEmpty() { return size() == 0; }
  default Stream<TypedDataComponent<?>> stream() {
    return keySet().stream().map(t -> TypedDataComponent.of((DataComponentType<Object>) t, get(t)));
  }
  @Override default Iterator<TypedDataComponent<?>> iterator() { return stream().iterator(); }

  static Builder builder() { return new Builder(); }
  /**
   * Builds a fixed copy with over's values winning; Minecraft returns a live view that reads over
   * first, then base, so later changes to either map show through there but not here.
   */
  static DataComponentMap composite(DataComponentMap base, DataComponentMap over) {
    Builder b = builder();
    b.addAll(base);
    b.addAll(over);
    return b.build();
  }

  class Builder {
    private final Map<DataComponentType<?>, Object> map = new IdentityHashMap<>();

    public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
      if (value == null) map.remove(type);
      else map.put(type, value);
      return this;
    }
    public Builder addAll(DataComponentMap other) {
      for (TypedDataComponent<?> c : other) map.put(c.type(), c.value());
      return this;
    }
    public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(map); }
  }

  final class Simple implements DataComponentMap {
    private final Map<DataComponentType<?>, Object> map;
    Simple(Map<DataComponentType<?>, Object> map) { this.map = new IdentityHashMap<>(map); }
    @SuppressWarnings("unchecked")
    @Override @Nullable public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
    @Override public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }
    @Override public boolean equals(Object o) { return o instanceof Simple s && s.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }
    @Override public String toString() { return map.toString(); }
  }
}
