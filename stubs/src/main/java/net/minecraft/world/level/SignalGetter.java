// Stand-in for Minecraft's SignalGetter (the game cannot be had here): redstone power read from neighbours.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    /** Power a block gives straight into the block on its {@code direction} side (the side facing back). */
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int max = 0;
        for (Direction d : Direction.values()) {
            max = Math.max(max, getDirectSignal(pos.relative(d), d));
            if (max >= 15) return max;
        }
        return max;
    }

    /** Power coming out of the block at pos towards {@code direction}; a conductor passes on the direct power it receives. */
    default int getSignal(BlockPos pos, Direction direction) {
        BlockState s = getBlockState(pos);
        int propia = s.getSignal(this, pos, direction);
        return s.isRedstoneConductor(this, pos) ? Math.max(propia, getDirectSignalTo(pos)) : propia;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int max = 0;
        for (Direction d : Direction.values()) {
            max = Math.max(max, getSignal(pos.relative(d), d));
            if (max >= 15) return max;
        }
        return max;
    }
}
