// Stand-in for Create's IWrenchable (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A block the wrench turns: the turned state is computed, then put in the level. */
public interface IWrenchable {
  default BlockState getRotatedBlockState(BlockState original, Direction targetedFace) { return original; }

  default BlockState updateAfterWrenched(BlockState newState, UseOnContext context) {
    return Block.updateFromNeighbourShapes(newState, context.getLevel(), context.getClickedPos());
  }

  default InteractionResult onWrenched(BlockState state, UseOnContext context) {
    BlockState rotated = getRotatedBlockState(state, context.getClickedFace());
    if (!rotated.canSurvive(context.getLevel(), context.getClickedPos())) return InteractionResult.PASS;
    // This only sets the state; Create also plays a sound and refreshes the kinetics.
    context.getLevel().setBlock(context.getClickedPos(), updateAfterWrenched(rotated, context), Block.UPDATE_ALL);
    return InteractionResult.SUCCESS;
  }
}
