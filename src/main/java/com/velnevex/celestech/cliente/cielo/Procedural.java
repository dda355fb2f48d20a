package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.util.Curvas;

import java.util.Random;

import net.minecraft.util.Mth;

/**
 * Primitivas de ruido y color para las generadoras procedurales del cielo. Deterministas por
 * semilla, sin estado global.
 */
final class Procedural {

    private Procedural() {}

    /**
     * Aleatoriedad determinista por semilla.
     */
    static final class Azar {
        private final java.util.Random r;

        Azar(long semilla) {
            // The seed is mixed with a multiply and add so consecutive seeds do not start Random
            // from nearby states.
            this.r = new java.util.Random(semilla * -7046029254386353131L + 2135587861L);
            for (int i = 0; i < 4; i++) r.nextLong();  // descarta los primeros valores
        }

        /** Real uniforme en {@code [a, b)}. */
        float entre(float a, float b) {
            return a + (b - a) * r.nextFloat();
        }

        /** Entero uniforme en {@code [a, b]}. */
        int entre(int a, int b) {
            // b must be >= a; if b - a + 1 is zero or negative, nextInt throws, for example when b
            // = a - 1 or the range spans all ints.
            return a + r.nextInt(b - a + 1);
        }

        boolean prob(float p) {
            return r.nextFloat() < p;
        }

        float angulo() {
            return r.nextFloat() * Mth.TWO_PI;
        }

        /** Semilla para otra generadora, en {@code [0, 100000)}. */
        int semilla() {
            return r.nextInt(100_000);
        }

        /** Elige uno de los elementos al azar. */
        <T> T de(T[] elementos) {
            // An empty array throws IllegalArgumentException from nextInt(0).
            return elementos[r.nextInt(elementos.length)];
        }
    }

    /** Hash determinista → {@code [0, 1)}. */
    static float hash(int xi, int yi, int seed) {
        // Integer overflow is intended here; multiplication wraps, and the mixing relies on it.
        int h = xi * 374761393 + yi * 668265263 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The sign bit is cleared and the result divided by 2^31, which gives [0, 1) and never
        // reaches 1.
        return (h & 0x7fffffff) / 2147483648.0f;
    }

    /** Ruido valor bilineal, {@code [0, 1]}, suavizado con smoothstep. */
    static float ruido(float x, float y, int seed) {
        int ix = Mth.floor(x);
        int iy = Mth.floor(y);
        float fx = x - ix;
        float fy = y - iy;
        // Smoothstep 3t²-2t³ gives zero slope at cell edges, which hides the grid; t = 0.5 stays
        // at 0.5.
        fx = fx * fx * (3.0f - 2.0f * fx);
        fy = fy * fy * (3.0f - 2.0f * fy);
        float a = hash(ix, iy, seed);
        float b = hash(ix + 1, iy, seed);
        float c = hash(ix, iy + 1, seed);
        float d = hash(ix + 1, iy + 1, seed);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    /** Movimiento browniano (fbm) en [0,1]. Cada octava sube de frecuencia. */
    static float fbm(float x, float y, int seed, int octavas) {
        float n = 0.0f;
        float amp = 0.5f;
        float suma = 0.0f;
        for (int i = 0; i < octavas; i++) {
            // Each octave shifts the seed by 101 so octaves are not correlated; the 2.03 factor
            // avoids lattice alignment between octaves.
            n += amp * ruido(x, y, seed + i * 101);
            suma += amp;
            amp *= 0.5f;
            x *= 2.03f;
            y *= 2.03f;
        }
        // Dividing by the sum of amplitudes keeps the result in [0, 1]; if octavas <= 0, this is
        // 0/0 and returns NaN.
        return n / suma;
    }

    /** fbm de crestas (detalle tipo "arrugas": máximos finos siguiendo bandas del relieve). */
    static float crestas(float x, float y, int seed) {
        float n = 0.0f;
        float amp = 0.55f;
        float suma = 0.0f;
        for (int i = 0; i < 4; i++) {
            // Folding the noise around 0.5 places the ridge maxima where the noise crosses the
            // midpoint.
            float r = 1.0f - Math.abs(ruido(x, y, seed + i * 211) * 2.0f - 1.0f); // [0,1]
            n += amp * r * r;                                                      // pronuncia crestas
            suma += amp;
            amp *= 0.5f;
            x *= 2.1f;
            y *= 2.1f;
        }
        return n / suma;
    }

    /** Domain warping: la coordenada se desplaza con ruido → contornos orgánicos/retorcidos. */
    static float[] deformar(float x, float y, int seed, float fuerza) {
        // The second sample is offset and uses another seed so dx and dy are independent.
        float dx = fbm(x * 2.2f, y * 2.2f, seed, 4) * 2.0f - 1.0f;
        float dy = fbm(x * 2.2f + 5.2f, y * 2.2f + 1.3f, seed + 7, 4) * 2.0f - 1.0f;
        return new float[] {x + fuerza * dx, y + fuerza * dy};
    }

    /** Exponencial en float. */
    static float exp(float x) {
        return (float) Math.exp(x);
    }

    /** Mezcla {@code a→b} por {@code t}, componente a componente, con t acotado. */
    static float[] mezcla(float[] a, float[] b, float t) {
        // Reads only indices 0..2, so both arrays need at least three elements.
        t = Mth.clamp(t, 0f, 1f);
        return new float[] {
                Mth.lerp(t, a[0], b[0]),
                Mth.lerp(t, a[1], b[1]),
                Mth.lerp(t, a[2], b[2])};
    }

    /** Un RGB 0x00RRGGBB → [r,g,b] en 0..1. */
    static float[] rgb(int rgb) {
        return new float[] {
                ((rgb >> 16) & 0xff) / 255f,
                ((rgb >> 8) & 0xff) / 255f,
                (rgb & 0xff) / 255f};
    }

    /** Gira el punto (u,v) un ángulo {@code rad}. Devuelve {u',v'} (para anillos/rayas inclinados). */
    static float[] girar(float u, float v, float rad) {
        float c = Mth.cos(rad);
        float s = Mth.sin(rad);
        return new float[] {u * c - v * s, u * s + v * c};
    }

    /** Un punto gaussiano redondo + halo tenue (da bola y suaviza el borde). */
    static float punto(float u, float v, float cx, float cy, float sigma) {
        float r2 = Curvas.sq(u - cx) + Curvas.sq(v - cy);
        // The halo term has a sigma three times wider, so the peak at the center is 1.18, not 1.
        return exp(-r2 / (sigma * sigma)) + 0.18f * exp(-r2 / (sigma * sigma * 9f));
    }

}
