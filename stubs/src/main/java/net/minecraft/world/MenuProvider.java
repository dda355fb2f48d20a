// Stand-in for Minecraft's MenuProvider (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
  Component getDisplayName();

  /** NeoForge: whether opening this on the client closes the menu open before it. */
  default boolean shouldTriggerClientSideContainerClosingOnOpen() { return true; }
}
