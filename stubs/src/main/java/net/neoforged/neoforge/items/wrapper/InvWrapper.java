// Stand-in for NeoForge's InvWrapper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** An item handler over a vanilla {@link Container}. */
public class InvWrapper implements IItemHandlerModifiable {
  private final Container inv;

  public InvWrapper(Container inv) { this.inv = inv; }

  public Container getInv() { return inv; }
  @Override public int getSlots() { return inv.getContainerSize(); }
  @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

  @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
    if (stack.isEmpty() || !inv.canPlaceItem(slot, stack)) return stack;
    ItemStack here = inv.getItem(slot);
    boolean empty = here.isEmpty();
    if (!empty && !ItemStack.isSameItemSameComponents(here, stack)) return stack;
    int limit = Math.min(stack.getMaxStackSize(), getSlotLimit(slot));
    int moved = Math.min(limit - (empty ? 0 : here.getCount()), stack.getCount());
    if (moved <= 0) return stack;
    if (!simulate) {
      inv.setItem(slot, stack.copyWithCount((empty ? 0 : here.getCount()) + moved));
      inv.setChanged();
    }
    return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
  }

  @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
    ItemStack here = inv.getItem(slot);
    int taken = Math.min(Math.min(amount, here.getMaxStackSize()), here.getCount());
    if (here.isEmpty() || taken <= 0) return ItemStack.EMPTY;
    if (!simulate) {
      // The slot is rewritten with setItem, so the container's own removeItem never runs here,
      // unlike NeoForge's InvWrapper, which takes the items out through removeItem.
      inv.setItem(slot, taken == here.getCount() ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - taken));
      inv.setChanged();
    }
    return here.copyWithCount(taken);
  }

  @Override public void setStackInSlot(int slot, ItemStack stack) { inv.setItem(slot, stack); }
  @Override public int getSlotLimit(int slot) { return inv.getMaxStackSize(); }
  @Override public boolean isItemValid(int slot, ItemStack stack) { return inv.canPlaceItem(slot, stack); }
}
