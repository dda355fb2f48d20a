// Stand-in for Minecraft's Holder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
  T value();
  boolean isBound();
  Optional<ResourceKey<T>> unwrapKey();
  default Kind kind() { return Kind.REFERENCE; }

  default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
  default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key || k.equals(key)).orElse(false); }
  default boolean is(Predicate<ResourceKey<T>> p) { return unwrapKey().map(p::test).orElse(false); }
  default boolean is(TagKey<T> tag) { return false; }
  default boolean is(Holder<T> other) { return other.unwrapKey().isPresent() ? other.unwrapKey().equals(unwrapKey()) : other.value() == value(); }
  default Stream<TagKey<T>> tags() { return Stream.empty(); }
  default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }
  /** NeoForge's extension: the key, or null for a direct holder. */
  @Nullable default ResourceKey<T> getKey() { return unwrapKey().orElse(null); }

  static <T> Holder<T> direct(T value) { return new Direct<>(value); }

  enum Kind { REFERENCE, DIRECT }

  record Direct<T>(T value) implements Holder<T> {
    @Override public boolean isBound() { return true; }
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    @Override public Kind kind() { return Kind.DIRECT; }
    @Override public String toString() { return "Direct{" + value + "}"; }
  }

  /** A registry entry: its key, its value once registered, and the tags the registry bound to it. */
  class Reference<T> implements Holder<T> {
    @Nullable private final HolderOwner<T> owner;
    @Nullable private ResourceKey<T> key;
    @Nullable private T value;
    private Set<TagKey<T>> tags = Set.of();

    protected Reference(@Nullable HolderOwner<T> owner, @Nullable ResourceKey<T> key, @Nullable T value) {
      this.owner = owner; this.key = key; this.value = value;
    }
    public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(owner, key, null); }
    public static <T> Reference<T> createIntrusive(HolderOwner<T> owner, T value) { return new Reference<>(owner, null, value); }

    public ResourceKey<T> key() {
      if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
      return key;
    }
    @Override public T value() {
      if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
      return value;
    }
    @Override public boolean isBound() { return key != null && value != null; }
    @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
    @Override public Kind kind() { return Kind.REFERENCE; }
    @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
    @Nullable public HolderOwner<T> owner() { return owner; }

    /**
     * Both binds overwrite silently here; the game's Reference throws IllegalStateException when a
     * bound key is replaced by a different one or an intrusive holder is given a different value.
     */
    void bindKey(ResourceKey<T> k) { this.key = k; }
    void bindValue(T v) { this.value = v; }
    void bindTags(java.util.Collection<TagKey<T>> t) { this.tags = new HashSet<>(t); }

    @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
  }
}
