// Stand-in for NeoForge's RangedWrapper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Slots [minSlot, maxSlot) of another handler, renumbered from 0. */
public class RangedWrapper implements IItemHandlerModifiable {
  private final IItemHandlerModifiable compose;
  private final int minSlot;
  private final int maxSlot;

  /**
   * No check that maxSlotExclusive exceeds minSlot, unlike NeoForge, which throws.
   */
  public RangedWrapper(IItemHandlerModifiable compose, int minSlot, int maxSlotExclusive) {
    this.compose = compose;
    this.minSlot = minSlot;
    this.maxSlot = maxSlotExclusive;
  }

  private boolean inside(int slot) { return slot >= 0 && slot < maxSlot - minSlot; }

  @Override public int getSlots() { return maxSlot - minSlot; }
  @Override public ItemStack getStackInSlot(int slot) { return inside(slot) ? compose.getStackInSlot(slot + minSlot) : ItemStack.EMPTY; }
  @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return inside(slot) ? compose.insertItem(slot + minSlot, stack, simulate) : stack; }
  @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return inside(slot) ? compose.extractItem(slot + minSlot, amount, simulate) : ItemStack.EMPTY; }
  @Override public void setStackInSlot(int slot, ItemStack stack) { if (inside(slot)) compose.setStackInSlot(slot + minSlot, stack); }
  @Override public int getSlotLimit(int slot) { return inside(slot) ? compose.getSlotLimit(slot + minSlot) : 0; }
  @Override public boolean isItemValid(int slot, ItemStack stack) { return inside(slot) && compose.isItemValid(slot + minSlot, stack); }
}
