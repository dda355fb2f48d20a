// Stand-in for Minecraft's TextureAtlasSprite (the game cannot be had here): a named sprite covering its
// whole (unloaded) atlas cell; u/v interpolate over 0..1.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, int width, int height) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }

    public ResourceLocation nombre() { return name; }

    public SpriteContents contents() {
        if (contents == null) contents = new SpriteContents(name, width, height);
        return contents;
    }

    /**
     * Fixed at 0 (and U1, V1 at 1); in Minecraft these bound the sprite's place within the atlas.
     */
    public float getU0() { return 0.0F; }

    public float getU1() { return 1.0F; }

    public float getV0() { return 0.0F; }

    public float getV1() { return 1.0F; }

    public float getU(float u) { return u; }

    public float getV(float v) { return v; }

    public float getUOffset(float u) { return u; }

    public float getVOffset(float v) { return v; }
}
