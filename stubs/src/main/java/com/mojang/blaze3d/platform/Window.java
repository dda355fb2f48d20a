// Stand-in for Minecraft's Window (the game cannot be had here): a fixed-size headless window.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;

    /**
     * Zero, where the game returns its GLFW handle.
     */
    public long getWindow() { return 0L; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double scale) { this.guiScale = scale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** Resizes the headless window (the host or a test). */
    public void ponerTamano(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isFullscreen() { return false; }
}
