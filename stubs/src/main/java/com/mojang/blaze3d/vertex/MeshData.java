// Stand-in for Minecraft's MeshData (the game cannot be had here): a built mesh (its counts, no memory).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) { this.drawState = drawState; }

    public DrawState drawState() { return drawState; }

    /**
     * Frees nothing; the game frees its buffers.
     */
    @Override public void close() {}

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }
}
