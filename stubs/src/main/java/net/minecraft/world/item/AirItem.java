// Stand-in for Minecraft's AirItem (the game cannot be had here): the item of empty stacks.
package net.minecraft.world.item;

public class AirItem extends Item {
  public AirItem(Properties properties) {
    super(properties);
  }
}
