// Stand-in for Minecraft's RecipeHolder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with its id; two holders are equal when their ids are. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof RecipeHolder<?> h && id.equals(h.id);
  }

  @Override
  public int hashCode() { return id.hashCode(); }

  @Override
  public String toString() { return id.toString(); }
}
