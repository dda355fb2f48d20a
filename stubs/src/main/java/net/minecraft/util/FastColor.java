// Stand-in for Minecraft's FastColor (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

/** Packed colour helpers. */
public final class FastColor {
    private FastColor() { }

    public static final class ARGB32 {
        private ARGB32() { }

        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int color(int a, int rgb) { return a << 24 | rgb & 0xFFFFFF; }
        public static int colorFromFloat(float a, float r, float g, float b) { return color(Mth.floor(a * 255f), Mth.floor(r * 255f), Mth.floor(g * 255f), Mth.floor(b * 255f)); }
        public static int opaque(int c) { return c | 0xFF000000; }

        public static int multiply(int x, int y) {
            return color(alpha(x) * alpha(y) / 255, red(x) * red(y) / 255, green(x) * green(y) / 255, blue(x) * blue(y) / 255);
        }

        public static int lerp(float t, int from, int to) {
            return color(Mth.lerpInt(t, alpha(from), alpha(to)), Mth.lerpInt(t, red(from), red(to)), Mth.lerpInt(t, green(from), green(to)), Mth.lerpInt(t, blue(from), blue(to)));
        }
    }
}
