// Stand-in for NeoForge's SlotItemHandler (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot that reads and writes one slot of an {@link IItemHandler}. */
public class SlotItemHandler extends Slot {
  private static final Container EMPTY_INVENTORY = new SimpleContainer(0);
  private final IItemHandler itemHandler;
  private final int slotIndex;

  public SlotItemHandler(IItemHandler itemHandler, int slotIndex, int xPosition, int yPosition) {
    super(EMPTY_INVENTORY, slotIndex, xPosition, yPosition);
    this.itemHandler = itemHandler;
    this.slotIndex = slotIndex;
  }

  @Override public boolean mayPlace(ItemStack stack) {
    if (stack.isEmpty()) return false;
    return itemHandler.isItemValid(slotIndex, stack);
  }

  @Override public ItemStack getItem() { return itemHandler.getStackInSlot(slotIndex); }

  @Override public void set(ItemStack stack) {
    ((IItemHandlerModifiable) itemHandler).setStackInSlot(slotIndex, stack);
    setChanged();
  }

  public void initialize(ItemStack stack) {
    ((IItemHandlerModifiable) itemHandler).setStackInSlot(slotIndex, stack);
    setChanged();
  }

  @Override public void setChanged() {}

  @Override public int getMaxStackSize() { return itemHandler.getSlotLimit(slotIndex); }

  /** How many of this stack the slot can hold: what is there plus what a full stack would add. */
  @Override public int getMaxStackSize(ItemStack stack) {
    ItemStack probe = stack.copyWithCount(stack.getMaxStackSize());
    ItemStack left = itemHandler.insertItem(slotIndex, probe, true);
    ItemStack here = itemHandler.getStackInSlot(slotIndex);
    int already = ItemStack.isSameItemSameComponents(here, stack) ? here.getCount() : 0;
    return already + probe.getCount() - left.getCount();
  }

  @Override public boolean mayPickup(Player player) { return !itemHandler.extractItem(slotIndex, 1, true).isEmpty(); }

  @Override public ItemStack remove(int amount) { return itemHandler.extractItem(slotIndex, amount, false); }

  public IItemHandler getItemHandler() { return itemHandler; }

  /** Slots are of the same inventory when they show the same handler. */
  @Override public boolean isSameInventory(Slot other) { return other instanceof SlotItemHandler s && s.itemHandler == itemHandler; }
}
