// Stand-in for Minecraft's Material (the game cannot be had here): a texture in an atlas.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
    public ResourceLocation atlasLocation() { return atlasLocation; }

    public ResourceLocation texture() { return texture; }
}
