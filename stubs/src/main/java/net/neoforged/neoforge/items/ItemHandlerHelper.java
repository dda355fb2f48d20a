// Stand-in for NeoForge's ItemHandlerHelper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
  private ItemHandlerHelper() {}

  /** Puts the stack in the first slots that take it; returns what is left. */
  public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
    if (dest == null || stack.isEmpty()) return stack;
    for (int i = 0; i < dest.getSlots(); i++) {
      stack = dest.insertItem(i, stack, simulate);
      if (stack.isEmpty()) return ItemStack.EMPTY;
    }
    return stack;
  }

  /** Like {@link #insertItem} but first tops up the slots already holding the same item. */
  public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
    if (inventory == null || stack.isEmpty()) return stack;
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < inventory.getSlots() && !stack.isEmpty(); i++) {
        ItemStack here = inventory.getStackInSlot(i);
        boolean fits = pass == 0 ? stack.isStackable() && ItemStack.isSameItemSameComponents(here, stack) : here.isEmpty();
        if (fits) stack = inventory.insertItem(i, stack, simulate);
      }
    }
    return stack;
  }
}
