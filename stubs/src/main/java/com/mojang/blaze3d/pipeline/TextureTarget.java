// Stand-in for Minecraft's TextureTarget (the game cannot be had here): an off-screen framebuffer; no GL.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}
