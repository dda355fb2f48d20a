// Stand-in for Minecraft's NativeImage (the game cannot be had here): pixels in a Java2D image, read and
// written as PNG; pixel ints are ABGR as in the game.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final BufferedImage image;

    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        // Pixels are always kept as Java2D ARGB whatever the format; Minecraft's allocates native
        // memory of format.components() bytes per pixel.
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) {
        this.format = Format.RGBA;
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage leida = ImageIO.read(in);
        if (leida == null) throw new IOException("Not an image");
        BufferedImage img = new BufferedImage(leida.getWidth(), leida.getHeight(), BufferedImage.TYPE_INT_ARGB);
        img.getGraphics().drawImage(leida, 0, 0, null);
        return new NativeImage(img);
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new java.io.ByteArrayInputStream(bytes)); }

    /** The Java2D image behind it. */
    public BufferedImage imagen() { return image; }

    public Format format() { return format; }

    public int getWidth() { return image.getWidth(); }

    public int getHeight() { return image.getHeight(); }

    private static int swap(int c) { return c & 0xFF00FF00 | (c & 0xFF) << 16 | (c >> 16 & 0xFF); }

    /** ABGR. */
    public int getPixelRGBA(int x, int y) { return swap(image.getRGB(x, y)); }

    public void setPixelRGBA(int x, int y, int abgr) { image.setRGB(x, y, swap(abgr)); }

    public int[] getPixelsRGBA() {
        int w = getWidth(), h = getHeight();
        int[] p = image.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < p.length; i++) p[i] = swap(p[i]);
        return p;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    public void copyFrom(NativeImage other) {
        image.getGraphics().drawImage(other.image, 0, 0, null);
    }

    public void downloadTexture(int level, boolean opaque) {}

    /**
     * Does nothing; Minecraft's uploads the pixels to the bound OpenGL texture.
     */
    public void upload(int level, int x, int y, boolean mipmap) {}

    public void upload(int level, int x, int y, int skipX, int skipY, int width, int height, boolean mipmap, boolean autoClose) {}

    public void upload(int level, int x, int y, int skipX, int skipY, int width, int height, boolean blur, boolean clamp,
                       boolean mipmap, boolean autoClose) {}

    public void writeToFile(Path path) throws IOException { ImageIO.write(image, "png", path.toFile()); }

    public void writeToFile(java.io.File file) throws IOException { writeToFile(file.toPath()); }

    /**
     * Frees nothing and leaves the image usable; Minecraft's frees its native memory.
     */
    @Override public void close() {}

    public enum InternalGlFormat { RGBA, RGB, RG, RED }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) { this.components = components; }

        public int components() { return components; }
    }
}
