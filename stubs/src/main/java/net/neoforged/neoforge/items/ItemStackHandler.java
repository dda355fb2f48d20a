// Stand-in for NeoForge's ItemStackHandler (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** A list of slots that items go in and out of, saved as {"Items": [...], "Size": n}. */
public class ItemStackHandler implements IItemHandlerModifiable, INBTSerializable<CompoundTag> {
  protected NonNullList<ItemStack> stacks;

  public ItemStackHandler() { this(1); }
  public ItemStackHandler(int size) { stacks = NonNullList.withSize(size, ItemStack.EMPTY); }
  public ItemStackHandler(NonNullList<ItemStack> stacks) { this.stacks = stacks; }

  public void setSize(int size) { stacks = NonNullList.withSize(size, ItemStack.EMPTY); }

  @Override public void setStackInSlot(int slot, ItemStack stack) {
    validateSlotIndex(slot);
    stacks.set(slot, stack);
    onContentsChanged(slot);
  }

  @Override public int getSlots() { return stacks.size(); }

  @Override public ItemStack getStackInSlot(int slot) {
    validateSlotIndex(slot);
    return stacks.get(slot);
  }

  @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
    if (stack.isEmpty()) return ItemStack.EMPTY;
    validateSlotIndex(slot);
    if (!isItemValid(slot, stack)) return stack;
    ItemStack here = stacks.get(slot);
    boolean empty = here.isEmpty();
    if (!empty && !ItemStack.isSameItemSameComponents(here, stack)) return stack;
    int room = getStackLimit(slot, stack) - (empty ? 0 : here.getCount());
    int moved = Math.min(room, stack.getCount());
    if (moved <= 0) return stack;
    if (!simulate) {
      // This stub always stores a new copy; NeoForge stores the given stack itself when all of it
      // fits in an empty slot, and otherwise grows the stack already there, so the caller's stack
      // and the slot can be one object.
      stacks.set(slot, stack.copyWithCount((empty ? 0 : here.getCount()) + moved));
      onContentsChanged(slot);
    }
    return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
  }

  @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
    validateSlotIndex(slot);
    ItemStack here = stacks.get(slot);
    int taken = Math.min(Math.min(amount, here.getMaxStackSize()), here.getCount());
    if (here.isEmpty() || taken <= 0) return ItemStack.EMPTY;
    if (!simulate) {
      stacks.set(slot, taken == here.getCount() ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - taken));
      onContentsChanged(slot);
    }
    // This stub always returns a copy; NeoForge returns the slot's own stack when an executed
    // extract takes all of it.
    return here.copyWithCount(taken);
  }

  @Override public int getSlotLimit(int slot) { return 99; }

  protected int getStackLimit(int slot, ItemStack stack) { return Math.min(getSlotLimit(slot), stack.getMaxStackSize()); }

  @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

  @Override public CompoundTag serializeNBT(HolderLookup.Provider provider) {
    ListTag list = new ListTag();
    for (int i = 0; i < stacks.size(); i++) {
      if (stacks.get(i).isEmpty()) continue;
      CompoundTag item = new CompoundTag();
      item.putInt("Slot", i);
      list.add(stacks.get(i).save(provider, item));
    }
    CompoundTag nbt = new CompoundTag();
    nbt.put("Items", list);
    nbt.putInt("Size", stacks.size());
    return nbt;
  }

  @Override public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
    setSize(nbt.contains("Size", Tag.TAG_INT) ? nbt.getInt("Size") : stacks.size());
    ListTag list = nbt.getList("Items", Tag.TAG_COMPOUND);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag item = list.getCompound(i);
      int slot = item.getInt("Slot");
      if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.parseOptional(provider, item));
    }
    onLoad();
  }

  protected void validateSlotIndex(int slot) {
    if (slot < 0 || slot >= stacks.size()) throw new RuntimeException("Slot " + slot + " not in valid range - [0," + stacks.size() + ")");
  }

  protected void onLoad() {}
  protected void onContentsChanged(int slot) {}
}
