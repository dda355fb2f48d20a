// Stand-in for Minecraft's Tiers (the game cannot be had here): the vanilla tool tiers the host's pickaxes use.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Only two of the game's six tiers.
 */
public enum Tiers implements Tier {
  IRON(BlockTags.INCORRECT_FOR_IRON_TOOL, 6.0F),
  DIAMOND(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 8.0F);

  private final TagKey<Block> incorrectBlocksForDrops;
  private final float speed;

  Tiers(TagKey<Block> incorrectBlocksForDrops, float speed) {
    this.incorrectBlocksForDrops = incorrectBlocksForDrops;
    this.speed = speed;
  }

  @Override
  public float getSpeed() { return speed; }

  @Override
  public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectBlocksForDrops; }
}
