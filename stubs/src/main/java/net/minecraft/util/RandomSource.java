// Stand-in for Minecraft's RandomSource (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

import java.util.Random;

/** A seeded random source (java.util.Random's generator). */
public interface RandomSource {
    static RandomSource create() { return new Base(new Random()); }
    static RandomSource create(long seed) { return new Base(new Random(seed)); }
    static RandomSource createNewThreadLocalInstance() { return create(); }
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
    default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }

    final class Base implements RandomSource {
        private final Random r;

        Base(Random r) { this.r = r; }

        public RandomSource fork() { return create(r.nextLong()); }
        public void setSeed(long seed) { r.setSeed(seed); }
        public int nextInt() { return r.nextInt(); }
        public int nextInt(int bound) { return r.nextInt(bound); }
        public long nextLong() { return r.nextLong(); }
        public boolean nextBoolean() { return r.nextBoolean(); }
        public float nextFloat() { return r.nextFloat(); }
        public double nextDouble() { return r.nextDouble(); }
        public double nextGaussian() { return r.nextGaussian(); }
    }
}
