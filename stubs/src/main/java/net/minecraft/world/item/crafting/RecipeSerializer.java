// Stand-in for Minecraft's RecipeSerializer (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** How a recipe kind is read from the data (its MapCodec, over the JSON) and sent to clients. */
public interface RecipeSerializer<T extends Recipe<?>> {
  RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", new ShapedRecipe.Serializer());
  RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", new AbstractCookingRecipe.Serializer<>(SmeltingRecipe::new, 200));

  MapCodec<T> codec();

  StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();

  static <S extends RecipeSerializer<T>, T extends Recipe<?>> S register(String id, S serializer) {
    return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace(id), serializer);
  }
}
