// Stand-in for Minecraft's PatchedDataComponentMap (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;

/** A prototype map plus this value's own changes; a change equal to the prototype is dropped. */
@SuppressWarnings("unchecked")
public final class PatchedDataComponentMap implements DataComponentMap {
  private final DataComponentMap prototype;
  private final Map<DataComponentType<?>, Optional<?>> patch;

  public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new LinkedHashMap<>()); }
  private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
    this.prototype = prototype; this.patch = patch;
  }

  public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch p) {
    PatchedDataComponentMap m = new PatchedDataComponentMap(prototype);
    m.applyPatch(p);
    return m;
  }

  @Override @Nullable public <T> T get(DataComponentType<? extends T> type) {
    Optional<?> o = patch.get(type);
    return o != null ? (T) o.orElse(null) : prototype.get(type);
  }
  @Nullable public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
    T old = (T) get(type);
    if (value == null) return remove((DataComponentType<? extends T>) type);
    put(type, Optional.of(value));
    return old;
  }
  @Nullable public <T> T remove(DataComponentType<? extends T> type) {
    T old = get(type);
    put(type, Optional.empty());
    return old;
  }
  private void put(DataComponentType<?> type, Optional<?> value) {
    Object standard = prototype.get(type);
    if (Objects.equals(value.orElse(null), standard)) patch.remove(type);
    else patch.put(type, value);
  }
  public void applyPatch(DataComponentPatch p) { p.entrySet().forEach(e -> put(e.getKey(), e.getValue())); }
  public DataComponentPatch asPatch() { return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch); }
  /**
   * Copies the patch at once, where Minecraft's copy shares it and copies only on the next write;
   * callers see the same result either way.
   */
  public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch)); }

  @Override public Set<DataComponentType<?>> keySet() {
    Set<DataComponentType<?>> s = new HashSet<>(prototype.keySet());
    patch.forEach((t, v) -> { if (v.isPresent()) s.add(t); else s.remove(t); });
    return s;
  }
  @Override public boolean equals(Object o) {
    return this == o || o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch);
  }
  @Override public int hashCode() { return prototype.hashCode() * 31 + patch.hashCode(); }
  @Override public String toString() { return "{" + prototype + " => " + patch + "}"; }
}
