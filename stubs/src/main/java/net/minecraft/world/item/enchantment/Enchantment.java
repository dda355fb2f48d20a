// Stand-in for Minecraft's Enchantment (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment as data: its name and its highest level. */
public record Enchantment(Component description, int maxLevel) {
  public int getMaxLevel() { return maxLevel; }
}
