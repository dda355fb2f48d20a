// Stand-in for Minecraft's Container (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container {
  int getContainerSize();

  boolean isEmpty();

  ItemStack getItem(int slot);

  ItemStack removeItem(int slot, int amount);

  ItemStack removeItemNoUpdate(int slot);

  void setItem(int slot, ItemStack stack);

  void setChanged();

  boolean stillValid(Player player);

  void clearContent();

  default int getMaxStackSize() { return 99; }

  default int getMaxStackSize(ItemStack stack) {
    return Math.min(getMaxStackSize(), stack.getMaxStackSize());
  }

  default void startOpen(Player player) {}

  default void stopOpen(Player player) {}

  default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

  default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }

  default int countItem(Item item) {
    int n = 0;
    for (int i = 0; i < getContainerSize(); i++) {
      ItemStack s = getItem(i);
      if (s.getItem() == item) n += s.getCount();
    }
    return n;
  }

  default boolean hasAnyMatching(Predicate<ItemStack> test) {
    for (int i = 0; i < getContainerSize(); i++) if (test.test(getItem(i))) return true;
    return false;
  }
}
