// Stand-in for Minecraft's InteractionHand (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world;

public enum InteractionHand {
  MAIN_HAND,
  OFF_HAND
}
