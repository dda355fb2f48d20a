// Stand-in for Minecraft's ClickType (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

public enum ClickType {
  PICKUP,
  QUICK_MOVE,
  SWAP,
  CLONE,
  THROW,
  QUICK_CRAFT,
  PICKUP_ALL
}
