// Stand-in for Create's IBE (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block with one block entity type: makes it, finds it and ticks it. */
public interface IBE<T extends BlockEntity> extends EntityBlock {
  Class<T> getBlockEntityClass();
  BlockEntityType<? extends T> getBlockEntityType();

  @Override default BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return getBlockEntityType().create(pos, state); }

  @Override @Nullable default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
    // Only the own type ticks here; Create gives its ticker whenever the class is a
    // SmartBlockEntity.
    return type == getBlockEntityType() ? (l, p, s, be) -> { if (be instanceof SmartBlockEntity sbe) sbe.tick(); } : null;
  }

  @Nullable default T getBlockEntity(BlockGetter world, BlockPos pos) {
    BlockEntity be = world.getBlockEntity(pos);
    Class<T> c = getBlockEntityClass();
    return c.isInstance(be) ? c.cast(be) : null;
  }
  default Optional<T> getBlockEntityOptional(BlockGetter world, BlockPos pos) { return Optional.ofNullable(getBlockEntity(world, pos)); }

  /** Runs action on the block entity at pos, or passes when there is none. */
  default InteractionResult onBlockEntityUse(BlockGetter world, BlockPos pos, Function<T, InteractionResult> action) {
    return getBlockEntityOptional(world, pos).map(action).orElse(InteractionResult.PASS);
  }
}
