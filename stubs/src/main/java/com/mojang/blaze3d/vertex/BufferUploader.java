// Stand-in for Minecraft's BufferUploader (the game cannot be had here): drawing is not rebuilt.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void reset() {}

    public static void invalidate() {}

    private static long vertices;

    public static void drawWithShader(MeshData mesh) { draw(mesh); }

    /**
     * Counts only; the game draws the mesh.
     */
    public static void draw(MeshData mesh) {
        vertices += mesh.drawState().vertexCount();
        mesh.close();
    }

    /** Vertices drawn so far (nothing reaches a GPU; the host or a test reads the count). */
    public static long verticesDibujados() { return vertices; }
}
