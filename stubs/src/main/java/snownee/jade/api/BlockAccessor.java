// Stand-in for Jade's BlockAccessor (Jade cannot be had here): a looked-at block, its state and block entity; built with Builder.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

/**
 * Jade declares BlockAccessor and its Builder as interfaces backed by its own implementation, and
 * an accessor also carries server data; this stub is a plain class holding only these five values.
 */
public class BlockAccessor implements Accessor<BlockHitResult> {
    private final Level level;
    private final Player player;
    private final BlockState blockState;
    @Nullable
    private final BlockEntity blockEntity;
    private final BlockHitResult hit;

    public BlockAccessor(Level level, Player player, BlockState blockState, @Nullable BlockEntity blockEntity,
            BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.blockState = blockState;
        this.blockEntity = blockEntity;
        this.hit = hit;
    }

    @Override public Level getLevel() { return level; }

    @Override public Player getPlayer() { return player; }

    @Override public BlockHitResult getHitResult() { return hit; }

    public BlockState getBlockState() { return blockState; }

    public Block getBlock() { return blockState.getBlock(); }

    @Nullable
    public BlockEntity getBlockEntity() { return blockEntity; }

    public BlockPos getPosition() { return hit.getBlockPos(); }

    public static class Builder {
        private Level level;
        private Player player;
        private BlockState blockState;
        private BlockEntity blockEntity;
        private BlockHitResult hit;

        public Builder level(Level level) { this.level = level; return this; }

        public Builder player(Player player) { this.player = player; return this; }

        public Builder blockState(BlockState state) { this.blockState = state; return this; }

        public Builder blockEntity(@Nullable BlockEntity blockEntity) { this.blockEntity = blockEntity; return this; }

        public Builder hit(BlockHitResult hit) { this.hit = hit; return this; }

        /** Copies everything from another accessor. */
        public Builder from(BlockAccessor a) {
            return level(a.level).player(a.player).blockState(a.blockState).blockEntity(a.blockEntity).hit(a.hit);
        }

        public BlockAccessor build() {
            return new BlockAccessor(level, player, blockState, blockEntity, hit);
        }
    }
}
