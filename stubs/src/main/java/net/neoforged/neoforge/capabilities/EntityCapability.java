// Stand-in for NeoForge's EntityCapability (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** A capability of an entity. {@code Entity.getCapability} comes here. */
public final class EntityCapability<T, C> extends BaseCapability<T, C> {
  private static final Map<ResourceLocation, EntityCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
  final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new IdentityHashMap<>();

  private EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { super(name, typeClass, contextClass); }

  @SuppressWarnings("unchecked")
  public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
    // Keyed by name only, unlike NeoForge, which also keys by type and context class.
    return (EntityCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> new EntityCapability<>(n, typeClass, contextClass));
  }

  public static <T> EntityCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
    return create(name, typeClass, Direction.class);
  }

  public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
    return create(name, typeClass, Void.class);
  }

  @SuppressWarnings("unchecked")
  void addProvider(EntityType<?> type, ICapabilityProvider<? super Entity, C, T> provider) {
    synchronized (providers) { providers.computeIfAbsent(type, i -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider); }
  }

  public T getCapability(Entity entity, C context) {
    List<ICapabilityProvider<Entity, C, T>> list;
    synchronized (providers) { list = providers.get(entity.getType()); }
    if (list == null) return null;
    for (var p : list) {
      T t = p.getCapability(entity, context);
      if (t != null) return t;
    }
    return null;
  }

  public static void clearAll() {
    for (var c : REGISTRY.values()) synchronized (c.providers) { c.providers.clear(); }
  }
}
