// Stand-in for Minecraft's AbstractTexture (the game cannot be had here): a texture id and its filter
// settings; nothing reaches a GPU.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    /**
     * Empty, unlike Minecraft, which binds the GL texture.
     */
    public void bind() {}

    @Override public void close() {}
}
