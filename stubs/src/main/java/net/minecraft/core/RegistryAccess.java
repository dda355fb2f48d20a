// Stand-in for Minecraft's RegistryAccess (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
  Frozen EMPTY = new ImmutableRegistryAccess(List.of());

  <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);
  Stream<RegistryEntry<?>> registries();

  default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
    return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
  }
  @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
    return this.<T>registry(key).map(Registry::asLookup);
  }
  @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }
  default Frozen freeze() {
    // Unlike Minecraft, which also freezes each registry while copying it, this stub only copies
    // the registries into a new map and leaves them writable.
    return new ImmutableRegistryAccess(registries().map(RegistryEntry::value).toList());
  }

  /** Every registry the root registry holds, looked up live (so registries added later show up). */
  static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
    // Minecraft's view returns itself from freeze(), so it stays live; this one inherits the
    // copying freeze(), so registries added to root afterwards are missing from the frozen result.
    return new Frozen() {
      @SuppressWarnings("unchecked")
      @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) ((Registry<Registry<?>>) root).get(key.location()));
      }
      @Override public Stream<RegistryEntry<?>> registries() {
        return root.stream().map(RegistryEntry::of);
      }
    };
  }

  interface Frozen extends RegistryAccess {}

  record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    static <T> RegistryEntry<T> of(Registry<T> r) { return new RegistryEntry<>(r.key(), r); }
  }

  class ImmutableRegistryAccess implements Frozen {
    private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

    public ImmutableRegistryAccess(List<? extends Registry<?>> list) { list.forEach(r -> registries.put(r.key(), r)); }
    public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> map) { registries.putAll(map); }
    public ImmutableRegistryAccess(Stream<RegistryEntry<?>> entries) { entries.forEach(e -> registries.put(e.key(), e.value())); }

    @SuppressWarnings("unchecked")
    @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
      return Optional.ofNullable((Registry<E>) registries.get(key));
    }
    @Override public Stream<RegistryEntry<?>> registries() { return registries.values().stream().map(RegistryEntry::of); }
  }
}
