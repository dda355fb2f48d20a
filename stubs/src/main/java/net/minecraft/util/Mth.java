// Stand-in for Minecraft's Mth (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

/** Math helpers (float trigonometry, clamps, lerps, wrapping). */
public final class Mth {
    private Mth() { }

    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2);

    /**
     * Exact Math.sin and Math.cos here. Minecraft's Mth reads both from a lookup table, so its
     * results can differ slightly from these.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    /**
     * Plain Math.atan2 here. Minecraft's Mth.atan2 is its own table-based approximation, so its
     * results can differ slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static int lerpInt(float delta, int start, int end) { return start + floor(delta * (end - start)); }
    public static double inverseLerp(double v, double start, double end) { return (v - start) / (end - start); }
    public static float inverseLerp(float v, float start, float end) { return (v - start) / (end - start); }
    public static double clampedLerp(double start, double end, double delta) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
    public static float clampedLerp(float start, float end, float delta) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
    public static double map(double v, double fromMin, double fromMax, double toMin, double toMax) { return lerp(inverseLerp(v, fromMin, fromMax), toMin, toMax); }
    public static float map(float v, float fromMin, float fromMax, float toMin, float toMax) { return lerp(inverseLerp(v, fromMin, fromMax), toMin, toMax); }
    public static double clampedMap(double v, double fromMin, double fromMax, double toMin, double toMax) { return clampedLerp(toMin, toMax, inverseLerp(v, fromMin, fromMax)); }
    public static float clampedMap(float v, float fromMin, float fromMax, float toMin, float toMax) { return clampedLerp(toMin, toMax, inverseLerp(v, fromMin, fromMax)); }

    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }
    public static float positiveModulo(float v, float m) { return (v % m + m) % m; }
    public static double positiveModulo(double v, double m) { return (v % m + m) % m; }

    public static int square(int v) { return v * v; }
    public static long square(long v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static int log2(int v) { return 31 - Integer.numberOfLeadingZeros(v); }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }

    /** Angle in (-180, 180]. */
    public static int wrapDegrees(int a) {
        int r = a % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }

    public static float wrapDegrees(float a) {
        float r = a % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }

    public static double wrapDegrees(double a) {
        double r = a % 360d;
        if (r >= 180d) r -= 360d;
        if (r < -180d) r += 360d;
        return r;
    }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }
    public static float approach(float v, float target, float step) {
        step = Math.abs(step);
        return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
    }
    public static float approachDegrees(float v, float target, float step) { return approach(v, v + degreesDifference(v, target), step); }

    public static int nextInt(RandomSource r, int min, int max) { return min >= max ? min : r.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource r, float min, float max) { return min >= max ? min : r.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource r, double min, double max) { return min >= max ? min : r.nextDouble() * (max - min) + min; }
    public static float randomBetween(RandomSource r, float min, float max) { return r.nextFloat() * (max - min) + min; }
    public static int randomBetweenInclusive(RandomSource r, int min, int max) { return r.nextInt(max - min + 1) + min; }
}
