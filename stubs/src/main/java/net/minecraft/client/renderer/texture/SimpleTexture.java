// Stand-in for Minecraft's SimpleTexture (the game cannot be had here): a texture named by its resource; not loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) { this.location = location; }

    /**
     * Loads nothing, unlike Minecraft.
     */
    @Override public void load(ResourceManager resourceManager) {}
}
