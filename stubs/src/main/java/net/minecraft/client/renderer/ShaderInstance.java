// Stand-in for Minecraft's ShaderInstance (the game cannot be had here): a named shader with its standard
// uniforms as value holders; no program is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Unlike Minecraft, which reads the shader's JSON and compiles its program, this stub reads
 * nothing and creates every standard uniform, so none of these fields is ever null.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    @Nullable public final Uniform MODEL_VIEW_MATRIX;
    @Nullable public final Uniform PROJECTION_MATRIX;
    @Nullable public final Uniform TEXTURE_MATRIX;
    @Nullable public final Uniform SCREEN_SIZE;
    @Nullable public final Uniform COLOR_MODULATOR;
    @Nullable public final Uniform LIGHT0_DIRECTION;
    @Nullable public final Uniform LIGHT1_DIRECTION;
    @Nullable public final Uniform GLINT_ALPHA;
    @Nullable public final Uniform FOG_START;
    @Nullable public final Uniform FOG_END;
    @Nullable public final Uniform FOG_COLOR;
    @Nullable public final Uniform FOG_SHAPE;
    @Nullable public final Uniform LINE_WIDTH;
    @Nullable public final Uniform GAME_TIME;
    @Nullable public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this(provider, location.toString(), format);
    }

    /**
     * The provider is ignored, and no IOException is ever thrown.
     */
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.vertexFormat = format;
        MODEL_VIEW_MATRIX = uniform("ModelViewMat", 16);
        PROJECTION_MATRIX = uniform("ProjMat", 16);
        TEXTURE_MATRIX = uniform("TextureMat", 16);
        SCREEN_SIZE = uniform("ScreenSize", 2);
        COLOR_MODULATOR = uniform("ColorModulator", 4);
        LIGHT0_DIRECTION = uniform("Light0_Direction", 3);
        LIGHT1_DIRECTION = uniform("Light1_Direction", 3);
        GLINT_ALPHA = uniform("GlintAlpha", 1);
        FOG_START = uniform("FogStart", 1);
        FOG_END = uniform("FogEnd", 1);
        FOG_COLOR = uniform("FogColor", 4);
        FOG_SHAPE = uniform("FogShape", 1);
        LINE_WIDTH = uniform("LineWidth", 1);
        GAME_TIME = uniform("GameTime", 1);
        CHUNK_OFFSET = uniform("ChunkOffset", 3);
    }

    private Uniform uniform(String uniformName, int count) {
        Uniform u = new Uniform(uniformName, count);
        uniforms.put(uniformName, u);
        return u;
    }

    public String getName() { return name; }

    public VertexFormat getVertexFormat() { return vertexFormat; }

    @Nullable
    public Uniform getUniform(String uniformName) { return uniforms.get(uniformName); }

    public void setSampler(String samplerName, Object texture) { samplers.put(samplerName, texture); }

    /**
     * Minecraft also sets the samplers, glint, fog, texture matrix, game time, line width and
     * lights here; this stub sets only these four uniforms.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        MODEL_VIEW_MATRIX.set(modelView);
        PROJECTION_MATRIX.set(projection);
        COLOR_MODULATOR.set(com.mojang.blaze3d.systems.RenderSystem.getShaderColor());
        SCREEN_SIZE.set((float) window.getWidth(), (float) window.getHeight());
    }

    public void apply() {}

    public void clear() {}

    @Override public void close() {}
}
