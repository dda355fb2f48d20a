// Stand-in for Minecraft's Tier (the game cannot be had here): a tool material's mining speed and the blocks it cannot harvest.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public interface Tier {
  float getSpeed();

  /** The blocks a tool of this tier mines without getting their drops. */
  TagKey<Block> getIncorrectBlocksForDrops();
}
