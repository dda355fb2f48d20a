// Stand-in for Minecraft's Containers (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
  private Containers() {}

  /** Drops the whole stack as one item entity at the point (the stack passed in is emptied). */
  public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
    if (stack.isEmpty() || level.isClientSide) return;
    // Minecraft instead splits it into several randomly sized, randomly moving entities.
    ItemEntity e = new ItemEntity(level, x, y, z, stack.split(stack.getCount()));
    e.setDefaultPickUpDelay();
    level.addFreshEntity(e);
  }

  public static void dropContents(Level level, BlockPos pos, Container container) {
    for (int i = 0; i < container.getContainerSize(); i++) {
      dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }
  }

  public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
    for (ItemStack s : stacks) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
  }
}
