// Stand-in for Sodium's NormI8 (Sodium cannot be had here): a normal packed as three signed bytes.
package net.caffeinemc.mods.sodium.api.util;

public final class NormI8 {
    private NormI8() {}

    public static int pack(float x, float y, float z) { return encode(x) | encode(y) << 8 | encode(z) << 16; }

    private static int encode(float c) { return (int) (Math.max(-1.0F, Math.min(1.0F, c)) * 127.0F) & 0xFF; }

    private static float decode(int b) { return (byte) b / 127.0F; }

    public static float unpackX(int packed) { return decode(packed & 0xFF); }

    public static float unpackY(int packed) { return decode(packed >> 8 & 0xFF); }

    public static float unpackZ(int packed) { return decode(packed >> 16 & 0xFF); }
}
