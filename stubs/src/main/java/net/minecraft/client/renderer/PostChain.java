// Stand-in for Minecraft's PostChain (the game cannot be had here): a post-processing chain's size and
// uniforms; no pass runs.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final Map<String, Float> uniforms = new HashMap<>();
    private int screenWidth;
    private int screenHeight;

    /**
     * Nothing is read from the resource provider, so no IOException is thrown; the game parses the
     * chain's definition and builds its passes here.
     */
    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException {
        this.screenTarget = screenTarget;
        this.name = name.toString();
        this.screenWidth = screenTarget.viewWidth;
        this.screenHeight = screenTarget.viewHeight;
    }

    public String getName() { return name; }

    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void setUniform(String uniformName, float value) { uniforms.put(uniformName, value); }

    public Map<String, Float> uniformes() { return uniforms; }

    public void process(float partialTick) {}

    @Override public void close() {}
}
