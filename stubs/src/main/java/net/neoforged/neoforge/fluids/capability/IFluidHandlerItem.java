// Stand-in for NeoForge's IFluidHandlerItem (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** A fluid handler living in an item; the item may change as it fills or drains. */
public interface IFluidHandlerItem extends IFluidHandler {
  ItemStack getContainer();
}
