// Stand-in for Minecraft's SimpleContainer (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
  private final int size;
  private final NonNullList<ItemStack> items;
  private List<ContainerListener> listeners;

  public SimpleContainer(int size) {
    this.size = size;
    this.items = NonNullList.withSize(size, ItemStack.EMPTY);
  }

  public SimpleContainer(ItemStack... stacks) {
    this.size = stacks.length;
    this.items = NonNullList.of(ItemStack.EMPTY, stacks);
  }

  public void addListener(ContainerListener l) {
    if (listeners == null) listeners = new ArrayList<>();
    listeners.add(l);
  }

  public void removeListener(ContainerListener l) {
    if (listeners != null) listeners.remove(l);
  }

  @Override
  public ItemStack getItem(int slot) {
    return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
  }

  @Override
  public ItemStack removeItem(int slot, int amount) {
    if (slot < 0 || slot >= items.size() || items.get(slot).isEmpty() || amount <= 0) return ItemStack.EMPTY;
    ItemStack out = items.get(slot).split(amount);
    if (!out.isEmpty()) setChanged();
    return out;
  }

  public ItemStack addItem(ItemStack stack) {
    if (stack.isEmpty()) return ItemStack.EMPTY;
    ItemStack rest = stack.copy();
    for (int i = 0; i < size && !rest.isEmpty(); i++) {
      ItemStack s = items.get(i);
      if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
        int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
        if (move > 0) {
          s.grow(move);
          rest.shrink(move);
        }
      }
    }
    for (int i = 0; i < size && !rest.isEmpty(); i++) {
      if (items.get(i).isEmpty()) {
        items.set(i, rest.split(getMaxStackSize(rest)));
      }
    }
    if (rest.getCount() != stack.getCount()) setChanged();
    return rest.isEmpty() ? ItemStack.EMPTY : rest;
  }

  @Override
  public ItemStack removeItemNoUpdate(int slot) {
    ItemStack s = items.get(slot);
    if (s.isEmpty()) return ItemStack.EMPTY;
    items.set(slot, ItemStack.EMPTY);
    return s;
  }

  @Override
  public void setItem(int slot, ItemStack stack) {
    items.set(slot, stack);
    stack.limitSize(getMaxStackSize(stack));
    setChanged();
  }

  @Override
  public int getContainerSize() { return size; }

  @Override
  public boolean isEmpty() {
    for (ItemStack s : items) if (!s.isEmpty()) return false;
    return true;
  }

  @Override
  public void setChanged() {
    if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
  }

  @Override
  public boolean stillValid(Player player) { return true; }

  @Override
  public void clearContent() {
    items.replaceAll(s -> ItemStack.EMPTY);
    setChanged();
  }

  public NonNullList<ItemStack> getItems() { return items; }

  /**
   * Empty slots are printed too; the game lists only non-empty stacks.
   */
  @Override
  public String toString() { return items.toString(); }
}
