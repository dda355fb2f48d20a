// Stand-in for Minecraft's ItemLike (the game cannot be had here): anything that names an item.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
