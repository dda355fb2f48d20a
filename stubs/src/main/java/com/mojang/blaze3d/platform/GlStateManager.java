// Stand-in for Minecraft's GlStateManager (the game cannot be had here): only the blend factor names; no GL.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE,
        SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }

    /**
     * Always gives 0; Minecraft's returns a new OpenGL texture name from glGenTextures.
     */
    public static int _genTexture() { return 0; }

    public static void _bindTexture(int texture) {}

    public static void _deleteTexture(int texture) {}

    public static void _texParameter(int target, int name, int value) {}

    public static int _getTexLevelParameter(int target, int level, int name) { return 0; }

    public static void _texParameter(int target, int name, float value) {}

    public static void _activeTexture(int texture) {}
}
