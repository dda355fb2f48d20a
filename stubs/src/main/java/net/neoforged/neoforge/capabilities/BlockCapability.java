// Stand-in for NeoForge's BlockCapability (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A capability looked up at a block position. Providers are kept per block (filled by
 * {@link RegisterCapabilitiesEvent}); {@code Level.getCapability} comes here through
 * {@link #getCapability(Level, BlockPos, BlockState, BlockEntity, Object)}.
 */
public final class BlockCapability<T, C> extends BaseCapability<T, C> {
  private static final Map<ResourceLocation, BlockCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
  final Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new IdentityHashMap<>();
  final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> beProviders = new IdentityHashMap<>();

  private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) { super(name, typeClass, contextClass); }

  @SuppressWarnings("unchecked")
  public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
    // Looked up by name alone, so a second create with the same name but other classes returns the
    // first object, unchecked; NeoForge keys its capabilities by name, type class and context
    // class together.
    return (BlockCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
  }

  public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
    return create(name, typeClass, Direction.class);
  }

  public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
    return create(name, typeClass, Void.class);
  }

  public static List<BlockCapability<?, ?>> getAll() { return List.copyOf(REGISTRY.values()); }

  void addProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
    synchronized (providers) { providers.computeIfAbsent(block, b -> new ArrayList<>()).add(provider); }
  }

  @SuppressWarnings("unchecked")
  <BE extends BlockEntity> void addProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
    synchronized (providers) { beProviders.computeIfAbsent(type, b -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider); }
  }

  /** Asks the providers of the block at {@code pos}; the first non-null answer wins. */
  public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
    if (state == null) state = level.getBlockState(pos);
    if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
    List<IBlockCapabilityProvider<T, C>> list;
    List<ICapabilityProvider<BlockEntity, C, T>> beList;
    synchronized (providers) {
      list = providers.get(state.getBlock());
      beList = blockEntity == null ? null : beProviders.get(blockEntity.getType());
    }
    // Every block provider is asked before any block-entity provider here; NeoForge registers a
    // block-entity provider as a block provider on each valid block of that type, so it asks both
    // kinds in registration order.
    if (list != null) for (var p : list) {
      T t = p.getCapability(level, pos, state, blockEntity, context);
      if (t != null) return t;
    }
    if (beList != null) for (var p : beList) {
      T t = p.getCapability(blockEntity, context);
      if (t != null) return t;
    }
    return null;
  }

  /** Drops every provider (the host re-posts {@link RegisterCapabilitiesEvent} after this). */
  public static void clearAll() {
    for (var c : REGISTRY.values()) synchronized (c.providers) { c.providers.clear(); c.beProviders.clear(); }
  }
}
