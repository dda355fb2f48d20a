// Stand-in for Sodium's ColorARGB (Sodium cannot be had here): ARGB colour packing.
package net.caffeinemc.mods.sodium.api.util;

public final class ColorARGB {
    private ColorARGB() {}

    public static int pack(int r, int g, int b, int a) { return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255; }

    public static int toABGR(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF; }
}
