// Stand-in for Minecraft's BlockItem (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
  private final Block block;

  public BlockItem(Block block, Properties properties) {
    super(properties);
    this.block = block;
    BY_BLOCK.put(block, this);
  }

  public Block getBlock() { return block; }

  @Override
  public InteractionResult useOn(UseOnContext context) {
    InteractionResult r = place(new BlockPlaceContext(context));
    // A FAIL is turned into PASS in this stub, unlike Minecraft, which returns the placement
    // result as it is.
    return r.consumesAction() ? r : InteractionResult.PASS;
  }

  /**
   * Places the block where the context says, hands the stack's components to the new block entity,
   * calls the block's setPlacedBy and uses up one item.
   */
  public InteractionResult place(BlockPlaceContext context) {
    if (!context.canPlace()) return InteractionResult.FAIL;
    BlockState state = getPlacementState(context);
    if (state == null || !placeBlock(context, state)) return InteractionResult.FAIL;
    Level level = context.getLevel();
    BlockPos pos = context.getClickedPos();
    Player player = context.getPlayer();
    ItemStack stack = context.getItemInHand();
    BlockState placed = level.getBlockState(pos);
    if (placed.is(state.getBlock())) {
      BlockEntity be = level.getBlockEntity(pos);
      if (be != null) {
        be.applyComponentsFromItemStack(stack);
        be.setChanged();
      }
      placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
    }
    stack.consume(1, player);
    return InteractionResult.sidedSuccess(level.isClientSide);
  }

  @Nullable
  protected BlockState getPlacementState(BlockPlaceContext context) {
    BlockState state = block.getStateForPlacement(context);
    // Entities standing in the way are not checked in this stub, unlike Minecraft, which also
    // needs the spot to be unobstructed.
    return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
  }

  protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
    return context.getLevel().setBlock(context.getClickedPos(), state, 11);
  }

  @Override
  public String getDescriptionId() { return block.getDescriptionId(); }
}
