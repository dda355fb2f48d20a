// Stand-in for Minecraft's TextureUtil (the game cannot be had here): no GL textures are made.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private static int siguiente = 1;

    /**
     * Ids count up from 1; the game asks GL for them.
     */
    public static int generateTextureId() { return siguiente++; }

    public static void releaseTextureId(int id) {}

    public static void prepareImage(int id, int width, int height) {}

    public static void prepareImage(int id, int mipLevel, int width, int height) {}

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int mipLevel, int width, int height) {}
}
