// Stand-in for Minecraft's DiggerItem (the game cannot be had here): a tool that mines the blocks of its tag at its tier's speed and harvests them unless its tier's incorrect tag holds them.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends Item {
  private final Tier tier;
  private final TagKey<Block> blocks;

  public DiggerItem(Tier tier, TagKey<Block> blocks, Properties properties) {
    super(properties);
    this.tier = tier;
    this.blocks = blocks;
  }

  public Tier getTier() { return tier; }

  @Override
  public float getDestroySpeed(ItemStack stack, BlockState state) {
    return state.is(blocks) ? tier.getSpeed() : 1F;
  }

  @Override
  public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
    return !state.is(tier.getIncorrectBlocksForDrops()) && state.is(blocks);
  }
}
