// Stand-in for Minecraft's VertexBuffer (the game cannot be had here): keeps what was uploaded; no GL.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    @Nullable
    private MeshData.DrawState state;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void upload(MeshData mesh) {
        state = mesh.drawState();
        mesh.close();
    }

    public void bind() {}

    public static void unbind() {}

    public void draw() {}

    /**
     * Draws nothing; Minecraft's binds, applies the shader and matrices and issues the draw call.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, @Nullable ShaderInstance shader) {}

    @Nullable
    public VertexFormat getFormat() { return state == null ? null : state.format(); }

    public boolean isInvalid() { return closed; }

    @Override public void close() { closed = true; }

    public enum Usage { STATIC, DYNAMIC }
}
