// Stand-in for Minecraft's SmeltingRecipe (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
  public SmeltingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
    super(RecipeType.SMELTING, group, ingredient, result, experience, cookingTime);
  }

  @Override
  public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SMELTING_RECIPE; }
}
