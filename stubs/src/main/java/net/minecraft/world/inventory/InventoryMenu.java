// Stand-in for Minecraft's InventoryMenu (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The menu a player always has open: slots 0-4 the 2x2 crafting grid and its result (no crafting
 * recipes exist here, so they only hold items), 5-8 armour, 9-35 the inventory, 36-44 the hotbar,
 * 45 the off hand.
 */
public class InventoryMenu extends AbstractContainerMenu {
  public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
  public static final int INV_SLOT_START = 9;
  public static final int USE_ROW_SLOT_START = 36;
  public static final int SHIELD_SLOT = 45;

  private final SimpleContainer craftSlots = new SimpleContainer(5);
  public final boolean active;
  private final Player owner;

  public InventoryMenu(Inventory inventory, boolean active, Player owner) {
    super(null, 0);
    this.active = active;
    this.owner = owner;
    for (int i = 0; i < 5; i++) addSlot(new Slot(craftSlots, i, i == 0 ? 154 : 98 + (i - 1) % 2 * 18, i == 0 ? 28 : 18 + (i - 1) / 2 * 18));
    // Unlike Minecraft, these armour slots take any item and any count; Minecraft takes only
    // armour for that slot, one at a time.
    for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
    }
    for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
    addSlot(new Slot(inventory, 40, 77, 62));
  }

  @Override
  public boolean stillValid(Player player) { return true; }

  /** Between the inventory and the hotbar; anything else goes into the inventory. */
  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack before = stack.copy();
    boolean moved = index >= INV_SLOT_START && index < USE_ROW_SLOT_START
        ? moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false)
        : index >= USE_ROW_SLOT_START && index < SHIELD_SLOT
            ? moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false)
            : moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
    if (!moved) return ItemStack.EMPTY;
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
    else slot.setChanged();
    return before;
  }

  /** Closing gives back what was left in the crafting grid. */
  @Override
  public void removed(Player player) {
    super.removed(player);
    if (!player.level().isClientSide) clearContainer(player, craftSlots);
  }

  public Player getOwner() { return owner; }
}
