// Stand-in for NeoForge's ItemCapability (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A capability of an item stack. {@code ItemStack.getCapability} comes here through
 * {@link #getCapability(ItemStack, Object)}.
 */
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
  private static final Map<ResourceLocation, ItemCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
  final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

  private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { super(name, typeClass, contextClass); }

  @SuppressWarnings("unchecked")
  public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
    // Keyed by name only, unlike NeoForge, which also keys by type and context class.
    return (ItemCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
  }

  public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
    return create(name, typeClass, Void.class);
  }

  public static List<ItemCapability<?, ?>> getAll() { return List.copyOf(REGISTRY.values()); }

  void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
    synchronized (providers) { providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider); }
  }

  public T getCapability(ItemStack stack, C context) {
    if (stack.isEmpty()) return null;
    List<ICapabilityProvider<ItemStack, C, T>> list;
    synchronized (providers) { list = providers.get(stack.getItem()); }
    if (list == null) return null;
    for (var p : list) {
      T t = p.getCapability(stack, context);
      if (t != null) return t;
    }
    return null;
  }

  public static void clearAll() {
    for (var c : REGISTRY.values()) synchronized (c.providers) { c.providers.clear(); }
  }
}
