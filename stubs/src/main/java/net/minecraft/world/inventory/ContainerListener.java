// Stand-in for Minecraft's menu ContainerListener (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
  void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

  void dataChanged(AbstractContainerMenu menu, int index, int value);
}
