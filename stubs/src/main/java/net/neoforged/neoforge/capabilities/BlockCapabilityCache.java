// Stand-in for NeoForge's BlockCapabilityCache (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Asks for one capability at one position and side. Each {@link #getCapability()} asks the level
 * again; the invalidation listener runs (while {@code isValid} holds) when the level invalidates
 * capabilities there.
 */
public final class BlockCapabilityCache<T, C> {
  private final BlockCapability<T, C> capability;
  private final ServerLevel level;
  private final BlockPos pos;
  private final C context;
  private final java.util.function.BooleanSupplier isValid;
  private final Runnable invalidationListener;

  private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
      java.util.function.BooleanSupplier isValid, Runnable invalidationListener) {
    this.capability = capability;
    this.level = level;
    this.pos = pos.immutable();
    this.context = context;
    this.isValid = isValid;
    this.invalidationListener = invalidationListener;
  }

  public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context) {
    return create(capability, level, pos, context, () -> true, () -> {});
  }

  public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
      java.util.function.BooleanSupplier isValid, Runnable invalidationListener) {
    var cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
    CapabilityListenerHolder.addListener(level, pos, cache);
    return cache;
  }

  /** Returns whether this cache keeps listening. */
  boolean onInvalidate() {
    if (!isValid.getAsBoolean()) return false;
    invalidationListener.run();
    return true;
  }

  public ServerLevel level() { return level; }
  public BlockPos pos() { return pos; }
  public C context() { return context; }

  /**
   * This asks the level on every call, unlike NeoForge, which keeps the answer until the position
   * is invalidated.
   */
  public T getCapability() {
    if (!level.isLoaded(pos)) return null;
    return capability.getCapability(level, pos, null, null, context);
  }
}
