// Stand-in for Minecraft's MenuConstructor (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
  @Nullable
  AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
