// Stand-in for Minecraft's BlockPlaceContext (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Where a block goes: in the clicked block when that can be replaced, else beside it on the clicked face. */
public class BlockPlaceContext extends UseOnContext {
  private final BlockPos relativePos;
  protected boolean replaceClicked;

  public BlockPlaceContext(UseOnContext context) {
    this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
  }

  public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
    this(player.level(), player, hand, stack, hit);
  }

  protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
    super(level, player, hand, stack, hit);
    this.relativePos = hit.getBlockPos().relative(hit.getDirection());
    this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
  }

  @Override
  public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

  public boolean canPlace() {
    return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
  }

  public boolean replacingClickedOnBlock() { return replaceClicked; }

  /** The direction the player looks along most. */
  public Direction getNearestLookingDirection() {
    return getPlayer() == null ? Direction.NORTH : Direction.getNearest(getPlayer().getLookAngle());
  }
}
