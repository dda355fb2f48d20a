// Stand-in for NeoForge's CapabilityListenerHolder (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Who wants to hear that the capabilities at a position changed. {@code Level.invalidateCapabilities}
 * calls {@link #invalidatePos} / {@link #invalidateAll}; the {@link BlockCapabilityCache}s listen.
 */
public final class CapabilityListenerHolder {
  /**
   * Caches stay here until their isValid check fails; NeoForge holds them weakly, so there a
   * dropped cache stops listening.
   */
  private static final Map<Level, Map<BlockPos, List<BlockCapabilityCache<?, ?>>>> BY_LEVEL = new WeakHashMap<>();

  private CapabilityListenerHolder() {}

  static synchronized void addListener(Level level, BlockPos pos, BlockCapabilityCache<?, ?> cache) {
    BY_LEVEL.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(pos.immutable(), p -> new ArrayList<>()).add(cache);
  }

  public static void invalidatePos(Level level, BlockPos pos) {
    List<BlockCapabilityCache<?, ?>> list;
    synchronized (CapabilityListenerHolder.class) {
      var m = BY_LEVEL.get(level);
      list = m == null ? null : m.remove(pos);
    }
    if (list == null) return;
    List<BlockCapabilityCache<?, ?>> keep = new ArrayList<>();
    for (var c : list) if (c.onInvalidate()) keep.add(c);
    if (!keep.isEmpty()) synchronized (CapabilityListenerHolder.class) {
      BY_LEVEL.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(pos.immutable(), p -> new ArrayList<>()).addAll(keep);
    }
  }

  public static void invalidateAll(Level level) {
    List<BlockPos> all;
    synchronized (CapabilityListenerHolder.class) {
      var m = BY_LEVEL.get(level);
      all = m == null ? List.of() : new ArrayList<>(m.keySet());
    }
    for (BlockPos p : all) invalidatePos(level, p);
  }
}
