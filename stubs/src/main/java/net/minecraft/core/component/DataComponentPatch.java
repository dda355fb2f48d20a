// Stand-in for Minecraft's DataComponentPatch (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Changes against a prototype map: a value set, or (empty Optional) a component removed.
 * Saved as a map from component id to value, removals as "!id": {}.
 */
@SuppressWarnings("unchecked")
public final class DataComponentPatch {
  public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
  private static final String REMOVED = "!";

  public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
    @Override public <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
      RecordBuilder<T> b = ops.mapBuilder();
      for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
        DataComponentType<Object> type = (DataComponentType<Object>) e.getKey();
        if (type.isTransient()) continue;
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id == null) return DataResult.error(() -> "Unregistered component: " + type);
        if (e.getValue().isPresent()) b.add(ops.createString(id.toString()), type.codecOrThrow().encodeStart(ops, e.getValue().get()));
        else b.add(ops.createString(REMOVED + id), DataResult.success(ops.createMap(Map.of())));
      }
      return b.build(prefix);
    }

    @Override public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
      return ops.getMapValues(input).flatMap(entries -> {
        Map<DataComponentType<?>, Optional<?>> m = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        entries.forEach(p -> {
          String key = ops.getStringValue(p.getFirst()).result().orElse("");
          boolean removed = key.startsWith(REMOVED);
          ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
          DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
          if (type == null || type.isTransient()) { errors.add("Unknown component: " + key); return; }
          if (removed) { m.put(type, Optional.empty()); return; }
          DataResult<?> v = type.codecOrThrow().parse(ops, p.getSecond());
          v.result().ifPresentOrElse(x -> m.put(type, Optional.of(x)), () -> errors.add(key + ": " + v.error().map(er -> er.message()).orElse("?")));
        });
        Pair<DataComponentPatch, T> r = Pair.of(new DataComponentPatch(m), ops.empty());
        return errors.isEmpty() ? DataResult.success(r) : DataResult.error(() -> String.join("; ", errors), r);
      });
    }
  };

  public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
    @Override public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
      // With both counts zero this still makes a new, empty patch, where Minecraft returns EMPTY
      // itself; the two are equal.
      int added = ByteBufCodecs.VAR_INT.decode(buf), removed = ByteBufCodecs.VAR_INT.decode(buf);
      Map<DataComponentType<?>, Optional<?>> m = new LinkedHashMap<>();
      for (int i = 0; i < added; i++) {
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byIdOrThrow(ByteBufCodecs.VAR_INT.decode(buf));
        m.put(type, Optional.of(type.streamCodec().decode(buf)));
      }
      for (int i = 0; i < removed; i++)
        m.put(BuiltInRegistries.DATA_COMPONENT_TYPE.byIdOrThrow(ByteBufCodecs.VAR_INT.decode(buf)), Optional.empty());
      return new DataComponentPatch(m);
    }

    @Override public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
      List<Map.Entry<DataComponentType<?>, Optional<?>>> added = new ArrayList<>(), removed = new ArrayList<>();
      for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) (e.getValue().isPresent() ? added : removed).add(e);
      ByteBufCodecs.VAR_INT.encode(buf, added.size());
      ByteBufCodecs.VAR_INT.encode(buf, removed.size());
      for (Map.Entry<DataComponentType<?>, Optional<?>> e : added) {
        ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
        ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue().get());
      }
      for (Map.Entry<DataComponentType<?>, Optional<?>> e : removed)
        ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
    }
  };

  final Map<DataComponentType<?>, Optional<?>> map;

  DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) { this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map)); }

  public static Builder builder() { return new Builder(); }

  /** The change for a type: null when untouched, empty when removed. */
  @Nullable public <T> Optional<? extends T> get(DataComponentType<? extends T> type) { return (Optional<? extends T>) map.get(type); }
  public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return map.entrySet(); }
  public int size() { return map.size(); }
  public boolean isEmpty() { return map.isEmpty(); }

  @Override public boolean equals(Object o) { return this == o || o instanceof DataComponentPatch p && p.map.equals(map); }
  @Override public int hashCode() { return map.hashCode(); }
  @Override public String toString() { return "DataComponentPatch" + map; }

  public static class Builder {
    private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

    public <T> Builder set(DataComponentType<T> type, T value) { map.put(type, Optional.of(value)); return this; }
    public <T> Builder remove(DataComponentType<T> type) { map.put(type, Optional.empty()); return this; }
    public <T> Builder set(TypedDataComponent<T> c) { return set(c.type(), c.value()); }
    public DataComponentPatch build() { return map.isEmpty() ? EMPTY : new DataComponentPatch(map); }
  }
}
