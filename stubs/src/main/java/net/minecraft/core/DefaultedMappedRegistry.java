// Stand-in for Minecraft's DefaultedMappedRegistry (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry whose unknown ids give its default entry (air, empty fluid...) once that is registered. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
  private final ResourceLocation defaultKey;

  public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
    super(key);
    this.defaultKey = ResourceLocation.parse(defaultKey);
  }

  @Override public ResourceLocation getDefaultKey() { return defaultKey; }
  @Nullable private T defaultValue() { return super.get(defaultKey); }

  @Override public ResourceLocation getKey(T value) {
    ResourceLocation id = super.getKey(value);
    return id == null ? defaultKey : id;
  }
  @Override public T get(@Nullable ResourceLocation id) {
    T v = super.get(id);
    return v == null ? defaultValue() : v;
  }
  @Override public T get(@Nullable ResourceKey<T> key) {
    T v = super.get(key);
    return v == null ? defaultValue() : v;
  }
  @Override public java.util.Optional<T> getOptional(@Nullable ResourceLocation id) {
    return java.util.Optional.ofNullable(find(id)).map(Holder.Reference::value);
  }
  @Override public java.util.Optional<T> getOptional(@Nullable ResourceKey<T> key) {
    return java.util.Optional.ofNullable(find(key)).map(Holder.Reference::value);
  }
  @Override public T byId(int id) {
    T v = super.byId(id);
    return v == null ? defaultValue() : v;
  }
  @Override public int getId(@Nullable T value) {
    int id = super.getId(value);
    return id == DEFAULT ? super.getId(defaultValue()) : id;
  }
}
