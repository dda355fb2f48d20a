// Stand-in for Minecraft's BufferUploader (the game cannot be had here): drawing is not rebuilt.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void reset() {}

    public static void invalidate() {}

    public static void drawWithShader(MeshData mesh) { mesh.close(); }

    public static void draw(MeshData mesh) { mesh.close(); }
}
