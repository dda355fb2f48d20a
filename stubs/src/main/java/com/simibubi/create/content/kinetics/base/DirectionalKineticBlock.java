// Stand-in for Create's DirectionalKineticBlock (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A kinetic block facing any of the six directions. */
public abstract class DirectionalKineticBlock extends KineticBlock {
  public static final DirectionProperty FACING = BlockStateProperties.FACING;

  protected DirectionalKineticBlock(Properties properties) { super(properties); }

  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
    super.createBlockStateDefinition(builder);
  }

  @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
    // This always faces the player; Create first follows adjacent shafts, and flips the facing
    // when sneaking.
    return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
  }

  /** Turned about the clicked face's axis. */
  @Override public BlockState getRotatedBlockState(BlockState original, Direction face) {
    Direction facing = original.getValue(FACING);
    return facing.getAxis() == face.getAxis() ? original : original.setValue(FACING, facing.getClockWise(face.getAxis()));
  }
}
