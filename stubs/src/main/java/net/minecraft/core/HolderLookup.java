// Stand-in for Minecraft's HolderLookup (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
  Stream<Holder.Reference<T>> listElements();
  Stream<HolderSet.Named<T>> listTags();

  interface RegistryLookup<T> extends HolderLookup<T>, HolderOwner<T> {
    ResourceKey<? extends Registry<? extends T>> key();
  }

  /** Registries by key: what a level, a save or a recipe reads its entries from. */
  interface Provider {
    Stream<ResourceKey<? extends Registry<?>>> listRegistries();
    <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
      return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
    }
    default <V> net.minecraft.resources.RegistryOps<V> createSerializationContext(com.mojang.serialization.DynamicOps<V> ops) {
      return net.minecraft.resources.RegistryOps.create(ops, this);
    }

    static Provider create(Stream<RegistryLookup<?>> lookups) {
      List<RegistryLookup<?>> l = lookups.toList();
      return new Provider() {
        @Override public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
          return l.stream().map(r -> (ResourceKey<? extends Registry<?>>) (ResourceKey<?>) r.key());
        }
        @SuppressWarnings("unchecked")
        @Override public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
          return l.stream().filter(r -> r.key().equals(key)).findFirst().map(r -> (RegistryLookup<T>) r);
        }
      };
    }
  }
}
