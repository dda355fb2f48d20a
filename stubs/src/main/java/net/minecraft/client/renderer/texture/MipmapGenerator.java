// Stand-in for Minecraft's MipmapGenerator (the game cannot be had here): halves the image per level (box filter).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class MipmapGenerator {
    public static NativeImage[] generateMipLevels(NativeImage[] images, int levels) {
        NativeImage[] out = new NativeImage[levels + 1];
        out[0] = images[0];
        for (int l = 1; l <= levels; l++) {
            if (l < images.length) {
                out[l] = images[l];
                continue;
            }
            NativeImage prev = out[l - 1];
            int w = Math.max(1, prev.getWidth() >> 1), h = Math.max(1, prev.getHeight() >> 1);
            NativeImage img = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    long[] s = new long[4];
                    for (int k = 0; k < 4; k++) {
                        int c = prev.getPixelRGBA(Math.min(prev.getWidth() - 1, x * 2 + (k & 1)), Math.min(prev.getHeight() - 1, y * 2 + (k >> 1)));
                        for (int ch = 0; ch < 4; ch++) s[ch] += c >>> (ch * 8) & 255;
                    }
                    int c = 0;
                    // Each channel is a plain mean of the four pixels; Minecraft's generator
                    // blends them through a gamma curve instead.
                    for (int ch = 0; ch < 4; ch++) c |= (int) (s[ch] / 4) << (ch * 8);
                    img.setPixelRGBA(x, y, c);
                }
            }
            out[l] = img;
        }
        return out;
    }
}
