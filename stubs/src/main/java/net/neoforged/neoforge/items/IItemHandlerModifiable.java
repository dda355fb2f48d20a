// Stand-in for NeoForge's IItemHandlerModifiable (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
  void setStackInSlot(int slot, ItemStack stack);
}
