// Stand-in for GeckoLib's Color (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.util;

/** An ARGB colour. */
public record Color(int argbInt) {
  public static final Color WHITE = new Color(0xFFFFFFFF);

  public static Color ofOpaque(int rgb) { return new Color(0xFF000000 | rgb); }
  public static Color ofARGB(int a, int r, int g, int b) { return new Color((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)); }
  public int getColor() { return argbInt; }
  public int getAlpha() { return argbInt >>> 24; }
  public int getRed() { return argbInt >> 16 & 255; }
  public int getGreen() { return argbInt >> 8 & 255; }
  public int getBlue() { return argbInt & 255; }
  public float getAlphaFloat() { return getAlpha() / 255f; }
  public float getRedFloat() { return getRed() / 255f; }
  public float getGreenFloat() { return getGreen() / 255f; }
  public float getBlueFloat() { return getBlue() / 255f; }
}
