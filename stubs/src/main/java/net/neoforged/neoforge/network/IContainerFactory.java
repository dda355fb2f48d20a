// Stand-in for NeoForge's IContainerFactory (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Builds a client menu from the extra data the server wrote when it opened the menu. */
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
  T create(int windowId, Inventory inv, RegistryFriendlyByteBuf data);

  @Override default T create(int windowId, Inventory inv) { return create(windowId, inv, null); }
}
