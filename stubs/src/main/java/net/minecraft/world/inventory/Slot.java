// Stand-in for Minecraft's Slot (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One place of a container shown in a menu, at (x, y) of its screen. */
public class Slot {
  private final int slot;
  public final Container container;
  /** Its index among the menu's slots (set by addSlot). */
  public int index;
  public int x;
  public int y;

  public Slot(Container container, int slot, int x, int y) {
    this.container = container;
    this.slot = slot;
    this.x = x;
    this.y = y;
  }

  public void onTake(Player player, ItemStack stack) { setChanged(); }

  public boolean mayPlace(ItemStack stack) { return true; }

  public ItemStack getItem() { return container.getItem(slot); }

  public boolean hasItem() { return !getItem().isEmpty(); }

  public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }

  public void setByPlayer(ItemStack stack, ItemStack previous) { set(stack); }

  public void set(ItemStack stack) {
    container.setItem(slot, stack);
    setChanged();
  }

  public void setChanged() { container.setChanged(); }

  public int getMaxStackSize() { return container.getMaxStackSize(); }

  public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

  public ItemStack remove(int amount) { return container.removeItem(slot, amount); }

  public boolean mayPickup(Player player) { return true; }

  public boolean isActive() { return true; }

  public int getContainerSlot() { return slot; }

  /** NeoForge: the index in its container. */
  public int getSlotIndex() { return slot; }

  public boolean isSameInventory(Slot other) { return other.container == container; }

  public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }

  /** Takes up to {@code count} (and at most {@code max}) if the player may pick up from here. */
  public Optional<ItemStack> tryRemove(int count, int max, Player player) {
    if (!mayPickup(player)) return Optional.empty();
    if (!allowModification(player) && max < getItem().getCount()) return Optional.empty();
    ItemStack taken = remove(Math.min(count, max));
    if (taken.isEmpty()) return Optional.empty();
    if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, taken);
    return Optional.of(taken);
  }

  public ItemStack safeTake(int count, int max, Player player) {
    Optional<ItemStack> taken = tryRemove(count, max, player);
    taken.ifPresent(s -> onTake(player, s));
    return taken.orElse(ItemStack.EMPTY);
  }

  public ItemStack safeInsert(ItemStack stack) { return safeInsert(stack, stack.getCount()); }

  /** Puts up to {@code count} of the stack in here; returns what is left of it. */
  public ItemStack safeInsert(ItemStack stack, int count) {
    if (stack.isEmpty() || !mayPlace(stack)) return stack;
    ItemStack here = getItem();
    int n = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - here.getCount());
    if (n <= 0) return stack;
    if (here.isEmpty()) setByPlayer(stack.split(n));
    else if (ItemStack.isSameItemSameComponents(here, stack)) {
      stack.shrink(n);
      here.grow(n);
      set(here);
    }
    return stack;
  }
}
