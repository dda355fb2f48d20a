// Stand-in for Minecraft's SpriteContents (the game cannot be had here): a sprite's name and pixels (blank:
// textures are not loaded).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.originalImage = new NativeImage(width, height, false);
    }

    public ResourceLocation name() { return name; }

    public int width() { return originalImage.getWidth(); }

    public int height() { return originalImage.getHeight(); }

    public NativeImage getOriginalImage() { return originalImage; }

    /**
     * Empty; Minecraft closes the sprite's images here.
     */
    @Override public void close() {}
}
