// Stand-in for Create's RotationPropagator (Create cannot be had here): spreads a source's rotation along connected shafts.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A network is the set of kinetic block entities joined face to face where both blocks have a shaft
 * towards each other. One source drives it: every member turns at the source's speed, the network's
 * capacity is the sum of the members' added capacity times their speed, its stress the sum of the
 * members' applied stress times their speed.
 */
public final class RotationPropagator {
  private RotationPropagator() {}

  /** The block entity's rotation changed (it started, stopped, changed speed or was placed). */
  public static void update(KineticBlockEntity be) {
    Level level = be.getLevel();
    if (level == null || level.isClientSide) return;
    List<KineticBlockEntity> joined = connected(level, be);
    KineticBlockEntity source = null;
    // Every member takes the one source's speed here; Create changes it across gears and lets
    // several sources join one network.
    for (KineticBlockEntity k : joined) if (k.getGeneratedSpeed() != 0 && (source == null || k == be)) source = k;
    float speed = source == null ? 0 : source.getGeneratedSpeed();
    float capacity = 0, stress = 0;
    for (KineticBlockEntity k : joined) {
      capacity += (k == source ? k.calculateAddedStressCapacity() : 0) * Math.abs(speed);
      stress += k.calculateStressApplied() * Math.abs(speed);
    }
    for (KineticBlockEntity k : joined) {
      k.attach(source == null ? null : source.getBlockPos(), speed);
      k.updateFromNetwork(capacity, stress, joined.size());
    }
  }

  /** The members reached from be through facing shafts (be first). */
  public static List<KineticBlockEntity> connected(Level level, KineticBlockEntity be) {
    Set<KineticBlockEntity> seen = new LinkedHashSet<>();
    Deque<KineticBlockEntity> queue = new ArrayDeque<>();
    seen.add(be);
    queue.add(be);
    while (!queue.isEmpty()) {
      KineticBlockEntity k = queue.poll();
      for (Direction d : Direction.values()) {
        KineticBlockEntity n = neighbour(level, k, d);
        if (n != null && seen.add(n)) queue.add(n);
      }
    }
    return new ArrayList<>(seen);
  }

  @Nullable private static KineticBlockEntity neighbour(Level level, KineticBlockEntity k, Direction d) {
    BlockPos pos = k.getBlockPos();
    BlockState state = level.getBlockState(pos);
    if (!(state.getBlock() instanceof IRotate r) || !r.hasShaftTowards(level, pos, state, d)) return null;
    BlockPos other = pos.relative(d);
    BlockState otherState = level.getBlockState(other);
    BlockEntity be = level.getBlockEntity(other);
    if (!(otherState.getBlock() instanceof IRotate o) || !o.hasShaftTowards(level, other, otherState, d.getOpposite())) return null;
    return be instanceof KineticBlockEntity n && !n.isRemoved() ? n : null;
  }
}
