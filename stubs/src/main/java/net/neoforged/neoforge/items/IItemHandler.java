// Stand-in for NeoForge's IItemHandler (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
  int getSlots();
  ItemStack getStackInSlot(int slot);
  /** Returns what did not fit; with {@code simulate} nothing changes. */
  ItemStack insertItem(int slot, ItemStack stack, boolean simulate);
  ItemStack extractItem(int slot, int amount, boolean simulate);
  int getSlotLimit(int slot);
  boolean isItemValid(int slot, ItemStack stack);
}
