// Stand-in for NeoForge's DeferredRegister (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects entries by name; once attached to the mod bus it puts them into its registry when the
 * matching {@link RegisterEvent} is posted, adds its aliases there and binds the holders.
 */
public class DeferredRegister<T> {
  private final ResourceKey<? extends Registry<T>> registryKey;
  private final String namespace;
  private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
  private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();
  private boolean registeredEventBus;
  private boolean seenRegisterEvent;

  protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
    this.registryKey = registryKey;
    this.namespace = namespace;
  }

  public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
    return new DeferredRegister<>(registry.key(), namespace);
  }

  public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
    return new DeferredRegister<>(key, namespace);
  }

  public static <T> DeferredRegister<T> create(ResourceLocation registryName, String namespace) {
    return new DeferredRegister<>(ResourceKey.createRegistryKey(registryName), namespace);
  }

  public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }
  public static Items createItems(String namespace) { return new Items(namespace); }
  public static DataComponents createDataComponents(String namespace) { return new DataComponents(Registries.DATA_COMPONENT_TYPE, namespace); }
  public static DataComponents createDataComponents(ResourceKey<Registry<DataComponentType<?>>> key, String namespace) {
    return new DataComponents(key, namespace);
  }

  public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
    return register(name, id -> sup.get());
  }

  public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> func) {
    if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
    DeferredHolder<T, I> holder = createHolder(registryKey, id);
    if (entries.putIfAbsent(holder, () -> func.apply(id)) != null) throw new IllegalArgumentException("Duplicate registration " + name);
    return holder;
  }

  protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
    return DeferredHolder.create(registryKey, id);
  }

  /** An old id that keeps resolving to the entry now called {@code to}. */
  public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }

  public void register(IEventBus bus) {
    if (registeredEventBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
    registeredEventBus = true;
    bus.addListener(RegisterEvent.class, this::addEntries);
  }

  @SuppressWarnings("unchecked")
  private void addEntries(RegisterEvent event) {
    if (!event.getRegistryKey().equals(registryKey)) return;
    seenRegisterEvent = true;
    Registry<T> registry = (Registry<T>) event.getRegistry();
    for (var e : entries.entrySet()) {
      DeferredHolder<T, ? extends T> holder = e.getKey();
      T value = event.register(registryKey, holder.getId(), () -> e.getValue().get());
      ((DeferredHolder<T, T>) holder).bind(registry, value);
    }
    aliases.forEach(registry::addAlias);
  }

  public Collection<DeferredHolder<T, ? extends T>> getEntries() { return Collections.unmodifiableSet(entries.keySet()); }
  public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }
  public ResourceLocation getRegistryName() { return registryKey.location(); }
  public String getNamespace() { return namespace; }

  /** Register of blocks, handing out {@link DeferredBlock}s. */
  public static class Blocks extends DeferredRegister<Block> {
    protected Blocks(String namespace) { super(Registries.BLOCK, namespace); }

    @SuppressWarnings("unchecked")
    @Override public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
      return (DeferredBlock<B>) super.register(name, sup);
    }

    @SuppressWarnings("unchecked")
    @Override public <B extends Block> DeferredBlock<B> register(String name, Function<ResourceLocation, ? extends B> func) {
      return (DeferredBlock<B>) super.register(name, func);
    }

    public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> func, BlockBehaviour.Properties props) {
      return register(name, () -> func.apply(props));
    }

    public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> func) {
      return registerBlock(name, func, BlockBehaviour.Properties.of());
    }

    public DeferredBlock<Block> registerSimpleBlock(String name, BlockBehaviour.Properties props) { return registerBlock(name, Block::new, props); }
    public DeferredBlock<Block> registerSimpleBlock(String name) { return registerSimpleBlock(name, BlockBehaviour.Properties.of()); }

    @Override protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> key, ResourceLocation id) {
      return DeferredBlock.createBlock(id);
    }
  }

  /** Register of items, handing out {@link DeferredItem}s. */
  public static class Items extends DeferredRegister<Item> {
    protected Items(String namespace) { super(Registries.ITEM, namespace); }

    @SuppressWarnings("unchecked")
    @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
      return (DeferredItem<I>) super.register(name, sup);
    }

    @SuppressWarnings("unchecked")
    @Override public <I extends Item> DeferredItem<I> register(String name, Function<ResourceLocation, ? extends I> func) {
      return (DeferredItem<I>) super.register(name, func);
    }

    public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func, Item.Properties props) {
      return register(name, () -> func.apply(props));
    }

    public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func) {
      return registerItem(name, func, new Item.Properties());
    }

    public DeferredItem<Item> registerSimpleItem(String name, Item.Properties props) { return registerItem(name, Item::new, props); }
    public DeferredItem<Item> registerSimpleItem(String name) { return registerSimpleItem(name, new Item.Properties()); }

    public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block, Item.Properties props) {
      return register(name, () -> new BlockItem(block.get(), props));
    }

    public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block) {
      return registerSimpleBlockItem(name, block, new Item.Properties());
    }

    public DeferredItem<BlockItem> registerSimpleBlockItem(Holder<Block> block, Item.Properties props) {
      return registerSimpleBlockItem(block.unwrapKey().orElseThrow().location().getPath(), block::value, props);
    }

    public DeferredItem<BlockItem> registerSimpleBlockItem(Holder<Block> block) { return registerSimpleBlockItem(block, new Item.Properties()); }

    @Override protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key, ResourceLocation id) {
      return DeferredItem.createItem(id);
    }
  }

  /** Register of data component types. */
  public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
    protected DataComponents(ResourceKey<Registry<DataComponentType<?>>> key, String namespace) { super(key, namespace); }

    public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
      return register(name, () -> builder.apply(DataComponentType.builder()).build());
    }
  }
}
