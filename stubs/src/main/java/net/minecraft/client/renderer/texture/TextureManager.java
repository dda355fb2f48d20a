// Stand-in for Minecraft's TextureManager (the game cannot be had here): keeps the textures registered by
// id; textures are not loaded (no GPU).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.releaseId();
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.computeIfAbsent(path, SimpleTexture::new);
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public void bindForSetup(ResourceLocation path) {}

    public void release(ResourceLocation path) {
        AbstractTexture t = byPath.remove(path);
        if (t != null) t.releaseId();
    }

    /**
     * Only clears, unlike Minecraft, which also closes every texture.
     */
    @Override public void close() { byPath.clear(); }
}
