// Stand-in for Minecraft's ModelBaker (the game cannot be had here): bakes models by id (art-less here).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface ModelBaker {
    @Nullable
    BakedModel bake(ResourceLocation location, ModelState state);
}
