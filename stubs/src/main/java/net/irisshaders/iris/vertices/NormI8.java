// Stand-in for Iris's NormI8 (Iris cannot be had here): a vector packed as four signed bytes.
package net.irisshaders.iris.vertices;

public final class NormI8 {
    private NormI8() {}

    public static int pack(float x, float y, float z, float w) {
        return encode(x) | encode(y) << 8 | encode(z) << 16 | encode(w) << 24;
    }

    private static int encode(float c) { return (int) (Math.max(-1.0F, Math.min(1.0F, c)) * 127.0F) & 0xFF; }

    public static float unpackX(int packed) { return (byte) (packed & 0xFF) / 127.0F; }

    public static float unpackY(int packed) { return (byte) (packed >> 8 & 0xFF) / 127.0F; }

    public static float unpackZ(int packed) { return (byte) (packed >> 16 & 0xFF) / 127.0F; }

    public static float unpackW(int packed) { return (byte) (packed >> 24 & 0xFF) / 127.0F; }
}
