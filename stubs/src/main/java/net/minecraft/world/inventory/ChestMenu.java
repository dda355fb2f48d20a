// Stand-in for Minecraft's ChestMenu (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Rows of nine slots over a container, above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
  private final Container container;
  private final int containerRows;

  public static ChestMenu oneRow(int id, Inventory inventory) {
    return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1);
  }

  public static ChestMenu twoRows(int id, Inventory inventory) {
    return new ChestMenu(MenuType.GENERIC_9x2, id, inventory, new SimpleContainer(18), 2);
  }

  public static ChestMenu threeRows(int id, Inventory inventory) {
    return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3);
  }

  public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
    super(type, id);
    this.container = container;
    this.containerRows = rows;
    // Unlike Minecraft, which throws when the container holds fewer than rows times nine slots, no
    // size check is made here.
    container.startOpen(inventory.player);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
    }
    int top = 18 + rows * 18 + 13;
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, top + r * 18));
    }
    for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, top + 58));
  }

  @Override
  public boolean stillValid(Player player) { return container.stillValid(player); }

  /** From the chest to the inventory (hotbar last) or the other way. */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack before = stack.copy();
    int own = containerRows * 9;
    if (index < own ? !moveItemStackTo(stack, own, slots.size(), true) : !moveItemStackTo(stack, 0, own, false)) {
      return ItemStack.EMPTY;
    }
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
    else slot.setChanged();
    return before;
  }

  @Override
  public void removed(Player player) {
    super.removed(player);
    container.stopOpen(player);
  }

  public Container getContainer() { return container; }

  public int getRowCount() { return containerRows; }
}
