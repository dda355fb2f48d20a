// Stand-in for Minecraft's TextureAtlas (the game cannot be had here): an atlas that hands out sprites by name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    @Override public void load(ResourceManager resourceManager) {}

    public ResourceLocation location() { return location; }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Unknown names get a new 16x16 sprite, kept from then on; Minecraft's atlas returns its
        // missing sprite instead.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n, 16, 16));
    }
}
