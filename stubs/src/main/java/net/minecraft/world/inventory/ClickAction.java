// Stand-in for Minecraft's ClickAction (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

public enum ClickAction {
  PRIMARY,
  SECONDARY
}
