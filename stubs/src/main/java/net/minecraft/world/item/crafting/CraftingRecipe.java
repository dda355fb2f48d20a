// Stand-in for Minecraft's CraftingRecipe (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
  @Override
  default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
