// Stand-in for Minecraft's RenderSystem (the game cannot be had here): no GL; keeps the state callers read back.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelView = new Matrix4f();
    private static final Matrix4f textureMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] shaderTextures = new ResourceLocation[12];
    private static float fogStart;
    private static float fogEnd = 1.0F;
    @Nullable
    private static Supplier<ShaderInstance> shader;

    private RenderSystem() {}

    /**
     * Always true, so no caller here is ever treated as off the render thread.
     */
    public static boolean isOnRenderThreadOrInit() { return true; }

    /**
     * Runs the call at once on the calling thread; Minecraft's queues it for the render thread to
     * run later.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection.set(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static Matrix4fStack getModelViewStack() { return modelViewStack; }

    public static Matrix4f getModelViewMatrix() { return modelView; }

    public static void applyModelViewMatrix() { modelView.set(modelViewStack); }

    public static void resetTextureMatrix() { textureMatrix.identity(); }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }

    /**
     * Calls the supplier on every get; Minecraft's calls it once in setShader and keeps the
     * result.
     */
    @Nullable
    public static ShaderInstance getShader() { return shader == null ? null : shader.get(); }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() { return shaderColor; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { shaderTextures[unit] = texture; }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogStart() { return fogStart; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}

    public static void blendFunc(int src, int dst) {}

    public static void depthMask(boolean mask) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}
}
