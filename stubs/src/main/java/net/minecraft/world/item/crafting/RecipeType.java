// Stand-in for Minecraft's RecipeType (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
  /**
   * Only crafting and smelting exist here; the game registers blasting, smoking and more.
   */
  RecipeType<CraftingRecipe> CRAFTING = register("crafting");
  RecipeType<SmeltingRecipe> SMELTING = register("smelting");

  static <T extends Recipe<?>> RecipeType<T> register(String id) {
    return Registry.register(BuiltInRegistries.RECIPE_TYPE, ResourceLocation.withDefaultNamespace(id), simple(ResourceLocation.withDefaultNamespace(id)));
  }

  static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
    return new RecipeType<>() {
      @Override
      public String toString() { return id.toString(); }
    };
  }
}
