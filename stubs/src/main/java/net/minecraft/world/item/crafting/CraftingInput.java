// Stand-in for Minecraft's CraftingInput (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid, row by row. */
public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
  /**
   * Keeps empty edges, which the game crops.
   */
  public static CraftingInput of(int width, int height, List<ItemStack> items) {
    return new CraftingInput(width, height, items);
  }

  public ItemStack getItem(int x, int y) { return items.get(x + y * width); }

  @Override
  public ItemStack getItem(int index) { return items.get(index); }

  @Override
  public int size() { return items.size(); }
}
