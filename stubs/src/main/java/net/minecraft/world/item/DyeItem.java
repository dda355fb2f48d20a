// Stand-in for Minecraft's DyeItem (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

/**
 * Unlike Minecraft, sheep are not dyed.
 */
public class DyeItem extends Item {
  private final DyeColor dyeColor;

  public DyeItem(DyeColor dyeColor, Properties properties) {
    super(properties);
    this.dyeColor = dyeColor;
  }

  public DyeColor getDyeColor() { return dyeColor; }
}
