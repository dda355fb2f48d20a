// Stand-in for Minecraft's MappedRegistry (the game cannot be had here, NeoForge aliases included): only what CelesTech calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain mutable registry: entries in registration order, numeric ids, holders, tags and aliases. */
public class MappedRegistry<T> implements WritableRegistry<T>, HolderOwner<T> {
  private final ResourceKey<? extends Registry<T>> key;
  private final List<Holder.Reference<T>> byId = new ArrayList<>();
  private final Map<T, Integer> toId = new IdentityHashMap<>();
  private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
  private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
  private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
  private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
  private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
  private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();
  private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
    @Override public ResourceKey<? extends Registry<? extends T>> key() { return MappedRegistry.this.key; }
    @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
    @Override public Stream<HolderSet.Named<T>> listTags() { return tags.values().stream(); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> t) { return getTag(t); }
  };

  public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

  @Override public ResourceKey<? extends Registry<T>> key() { return key; }

  @Override public Holder.Reference<T> register(ResourceKey<T> k, T value, RegistrationInfo info) {
    if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key);
    if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
    Holder.Reference<T> ref = intrusive.remove(value);
    // Without a pending intrusive holder, a new one is made; the game's registries built with
    // intrusive holders fail with an error in that case, and the game also refuses registration
    // once frozen, which nothing here checks.
    if (ref == null) ref = Holder.Reference.createStandAlone(this, k);
    ref.bindKey(k);
    ref.bindValue(value);
    toId.put(value, byId.size());
    byId.add(ref);
    byLocation.put(k.location(), ref);
    byKey.put(k, ref);
    byValue.put(value, ref);
    return ref;
  }

  /** Holder made in a value's constructor (blocks, items, fluids...) and bound when it is registered. */
  @Override public Holder.Reference<T> createIntrusiveHolder(T value) {
    Holder.Reference<T> ref = byValue.get(value);
    return ref != null ? ref : intrusive.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
  }

  @Override public void addAlias(ResourceLocation from, ResourceLocation to) {
    if (!from.equals(to)) aliases.putIfAbsent(from, to);
  }
  /** Follows aliases for ids that are not registered themselves. */
  @Override public ResourceLocation resolve(ResourceLocation id) {
    ResourceLocation r = id;
    for (int i = 0; i < 16 && !byLocation.containsKey(r) && aliases.containsKey(r); i++) r = aliases.get(r);
    return r;
  }
  private ResourceKey<T> resolve(ResourceKey<T> k) {
    if (byKey.containsKey(k)) return k;
    ResourceLocation r = resolve(k.location());
    return r.equals(k.location()) ? k : ResourceKey.create(key, r);
  }

  @Nullable protected Holder.Reference<T> find(@Nullable ResourceLocation id) { return id == null ? null : byLocation.get(resolve(id)); }
  @Nullable protected Holder.Reference<T> find(@Nullable ResourceKey<T> k) { return k == null ? null : byKey.get(resolve(k)); }

  @Override @Nullable public ResourceLocation getKey(T value) {
    Holder.Reference<T> r = byValue.get(value);
    return r == null ? null : r.key().location();
  }
  @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
  @Override public int getId(@Nullable T value) { return toId.getOrDefault(value, DEFAULT); }
  @Override @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
  @Override public int size() { return byKey.size(); }
  @Override @Nullable public T get(@Nullable ResourceKey<T> k) { Holder.Reference<T> r = find(k); return r == null ? null : r.value(); }
  @Override @Nullable public T get(@Nullable ResourceLocation id) { Holder.Reference<T> r = find(id); return r == null ? null : r.value(); }
  @Override public boolean containsKey(ResourceLocation id) { return find(id) != null; }
  @Override public boolean containsKey(ResourceKey<T> k) { return find(k) != null; }
  @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
  @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
    Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
    byKey.forEach((k, r) -> m.put(k, r.value()));
    return Collections.unmodifiableSet(m.entrySet());
  }
  @Override public boolean isEmpty() { return byKey.isEmpty(); }
  @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(find(k)); }
  @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(find(id)); }
  @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
  @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
  @Override public Holder<T> wrapAsHolder(T value) {
    Holder.Reference<T> r = byValue.get(value);
    // Also hands back a not-yet-registered intrusive holder, where the game's registry gives a
    // direct holder for any unregistered value.
    if (r == null) r = intrusive.get(value);
    return r != null ? r : Holder.direct(value);
  }

  @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
  @Override public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) { return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(this, t)); }
  @Override public void bindTags(Map<TagKey<T>, List<Holder<T>>> newTags) {
    Map<Holder.Reference<T>, List<TagKey<T>>> perHolder = new IdentityHashMap<>();
    byId.forEach(r -> perHolder.put(r, new ArrayList<>()));
    newTags.forEach((t, hs) -> {
      // Holders that are direct, or not entries of this registry, are skipped for the per-holder
      // tags yet still go into the tag's set; the game's registry throws IllegalStateException on
      // either.
      for (Holder<T> h : hs) if (h instanceof Holder.Reference<T> r && perHolder.containsKey(r)) perHolder.get(r).add(t);
    });
    tags.values().forEach(s -> s.bind(List.of()));
    newTags.forEach((t, hs) -> getOrCreateTag(t).bind(hs));
    perHolder.forEach(Holder.Reference::bindTags);
  }
  @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

  @Override public String toString() { return "Registry[" + key + " (" + size() + ")]"; }
}
