// Stand-in for Minecraft's RenderTarget (the game cannot be had here): a framebuffer's size; no GL.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    protected int colorTextureId;

    protected RenderTarget(boolean useDepth) { this.useDepth = useDepth; }

    public void resize(int width, int height, boolean onOsx) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {}

    public void unbindWrite() {}

    public void bindRead() {}

    public void unbindRead() {}

    public void clear(boolean onOsx) {}

    public void setClearColor(float r, float g, float b, float a) {}

    public void setFilterMode(int mode) {}

    public int getColorTextureId() { return colorTextureId; }

    /**
     * Always 0 here, and no depth texture is made; Minecraft's returns the depth texture it
     * created.
     */
    public int getDepthTextureId() { return 0; }

    public void copyDepthFrom(RenderTarget other) {}

    public void blitToScreen(int width, int height) {}

    public void destroyBuffers() {}
}
