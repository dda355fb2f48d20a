// Stand-in for NeoForge's DeferredHolder (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry known by its id before it exists; bound when its register runs. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
  protected final ResourceKey<R> key;
  private Registry<R> registry;
  private T value;

  protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

  public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
    return create(ResourceKey.create(registryKey, valueName));
  }

  public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) { return new DeferredHolder<>(key); }

  /** Called by the register once the value is in its registry. */
  @SuppressWarnings("unchecked")
  void bind(Registry<R> registry, R value) { this.registry = registry; this.value = (T) value; }

  /** The value; looked up in its registry (found through {@code BuiltInRegistries.REGISTRY}) if not bound yet. */
  @SuppressWarnings("unchecked")
  @Override public T get() {
    if (value == null) {
      Registry<R> reg = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
      R found = reg == null ? null : reg.get(key);
      if (found == null) throw new NullPointerException("Trying to access unbound value: " + key);
      bind(reg, found);
    }
    return value;
  }

  @Override public T value() { return get(); }
  public ResourceLocation getId() { return key.location(); }
  public ResourceKey<R> getKey() { return key; }
  public Registry<R> getRegistry() { return registry; }
  @SuppressWarnings("unchecked")
  @Override public boolean isBound() {
    if (value != null) return true;
    Registry<R> reg = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    return reg != null && reg.containsKey(key);
  }
  public Optional<T> asOptional() { return isBound() ? Optional.of(get()) : Optional.empty(); }

  /** The registry's own holder for the value (tags live there). */
  protected Holder<R> delegate() {
    T v = get();
    return registry.wrapAsHolder(v);
  }

  @Override public boolean is(ResourceLocation id) { return id.equals(key.location()); }
  @Override public boolean is(ResourceKey<R> k) { return k.equals(key); }
  @Override public boolean is(java.util.function.Predicate<ResourceKey<R>> p) { return p.test(key); }
  @Override public boolean is(net.minecraft.tags.TagKey<R> tag) { return isBound() && delegate().is(tag); }
  @Override public java.util.stream.Stream<net.minecraft.tags.TagKey<R>> tags() { return isBound() ? delegate().tags() : java.util.stream.Stream.empty(); }
  @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

  @Override public boolean equals(Object o) {
    return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
  }
  @Override public int hashCode() { return key.hashCode(); }
  @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
