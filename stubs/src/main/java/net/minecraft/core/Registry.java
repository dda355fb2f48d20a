// Stand-in for Minecraft's Registry (the game cannot be had here, NeoForge's alias extension included): only what CelesTech calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends IdMap<T> {
  ResourceKey<? extends Registry<T>> key();

  @Nullable ResourceLocation getKey(T value);
  Optional<ResourceKey<T>> getResourceKey(T value);
  @Nullable T get(@Nullable ResourceKey<T> key);
  @Nullable T get(@Nullable ResourceLocation id);
  boolean containsKey(ResourceLocation id);
  boolean containsKey(ResourceKey<T> key);
  Set<ResourceLocation> keySet();
  Set<Map.Entry<ResourceKey<T>, T>> entrySet();
  Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
  Optional<Holder.Reference<T>> getHolder(ResourceLocation id);
  Optional<Holder.Reference<T>> getHolder(int id);
  Stream<Holder.Reference<T>> holders();
  Holder<T> wrapAsHolder(T value);
  Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
  HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);
  void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);
  HolderLookup.RegistryLookup<T> asLookup();
  /** Holder made in a value's constructor (blocks, items, fluids...), bound when the value is registered. */
  Holder.Reference<T> createIntrusiveHolder(T value);
  /** NeoForge: an old id that now resolves to another id. */
  void addAlias(ResourceLocation from, ResourceLocation to);
  ResourceLocation resolve(ResourceLocation id);

  default Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(get(id)); }
  default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(get(key)); }
  default T getOrThrow(ResourceKey<T> key) {
    T v = get(key);
    if (v == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
    return v;
  }
  default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
    return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
  }
  default Optional<Holder.Reference<T>> getRandom(net.minecraft.util.RandomSource r) {
    List<Holder.Reference<T>> l = holders().toList();
    return l.isEmpty() ? Optional.empty() : Optional.of(l.get(r.nextInt(l.size())));
  }
  default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
    return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(List.of());
  }
  default Stream<T> stream() { return holders().map(Holder.Reference::value); }
  default java.util.Iterator<T> iterator() { return stream().iterator(); }

  /** Codec by id: an unknown id is an error. */
  default Codec<T> byNameCodec() {
    return ResourceLocation.CODEC.flatXmap(
        id -> getOptional(id).map(com.mojang.serialization.DataResult::success)
            .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
        v -> Optional.ofNullable(getKey(v)).map(com.mojang.serialization.DataResult::success)
            .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry element in " + key() + ": " + v)));
  }

  static <T> T register(Registry<? super T> registry, String id, T value) {
    return register(registry, ResourceLocation.parse(id), value);
  }
  static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
    return register(registry, ResourceKey.create(registry.key(), id), value);
  }
  @SuppressWarnings("unchecked")
  static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
    ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
    return value;
  }
  @SuppressWarnings("unchecked")
  static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
    return ((WritableRegistry<T>) registry).register(key, value, RegistrationInfo.BUILT_IN);
  }
  static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
    return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
  }
}
