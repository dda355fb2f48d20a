// Stand-in for Minecraft's PickaxeItem (the game cannot be had here): a digger of the blocks tagged minecraft:mineable/pickaxe.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
  public PickaxeItem(Tier tier, Properties properties) {
    super(tier, BlockTags.MINEABLE_WITH_PICKAXE, properties);
  }
}
