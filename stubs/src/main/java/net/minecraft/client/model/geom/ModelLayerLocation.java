// Stand-in for Minecraft's ModelLayerLocation (the game cannot be had here): names an entity model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    public ResourceLocation getModel() { return model; }

    public String getLayer() { return layer; }

    @Override public String toString() { return model + "#" + layer; }
}
