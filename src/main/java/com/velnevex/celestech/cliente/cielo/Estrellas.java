/*
 * Procedural brightness profiles for star-like sprite textures. Each one maps a texel's u, v
 * offsets and radius r to an intensity. A profile stacks a narrow core, wider exponential halos
 * and, optionally, thin spikes. Each spike is a narrow falloff across a line times a decay along
 * it. The sum is then capped, and some caps sit above 1.
 */
package com.velnevex.celestech.cliente.cielo;

import static com.velnevex.celestech.util.Curvas.sq;

import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

final class Estrellas {

    private Estrellas() {}

    /**
     * Core plus two halos, and four thin spikes along the u and v axes that decay with distance at
     * rate 7.5; capped at 1.
     */
    static float aguja(float u, float v, float r) {
        float i = Procedural.exp(-(r * r) / sq(0.028f)) + 0.14f * Procedural.exp(-r / 0.05f)
                + 0.03f * Procedural.exp(-r / 0.25f);
        i += 0.20f * Procedural.exp(-sq(v) / 0.0001f) * Procedural.exp(-Math.abs(u) * 7.5f)
                + 0.20f * Procedural.exp(-sq(u) / 0.0001f) * Procedural.exp(-Math.abs(v) * 7.5f);
        return Math.min(1f, i);
    }

    static float seisPuntas(float u, float v, float r) {
        float i = Procedural.exp(-(r * r) / sq(0.040f)) + 0.30f * Procedural.exp(-r / 0.09f)
                + 0.05f * Procedural.exp(-r / 0.35f);
        // Angles are 0°, 60° and 120°. along is taken as an absolute value, so each line gives two
        // opposite spikes, six in all. The term after the loop strengthens the pair on the u axis.
        for (int k = 0; k < 3; k++) {
            float a = k * (float) Math.PI / 3f;
            float c = Mth.cos(a), s = Mth.sin(a);
            float along = Math.abs(u * c + v * s);
            float perp = -u * s + v * c;
            i += 0.62f * Procedural.exp(-sq(perp) / sq(0.011f)) * Procedural.exp(-along * 2.1f);
        }
        i += 0.28f * Procedural.exp(-sq(v) / sq(0.009f)) * Procedural.exp(-Math.abs(u) * 5f);
        return Math.min(1.35f, i);
    }

    /**
     * Broad core plus three faint rings at r 0.28, 0.43 and 0.58, with weights falling from 0.14
     * to 0.09 to 0.05; u and v are unused.
     */
    static float roja(float u, float v, float r) {
        float i = 0.90f * Procedural.exp(-(r * r) / sq(0.060f)) + 0.50f * Procedural.exp(-r / 0.18f)
                + 0.12f * Procedural.exp(-r / 0.50f);

        i += 0.14f * Procedural.exp(-sq((r - 0.28f) / 0.018f))
                + 0.09f * Procedural.exp(-sq((r - 0.43f) / 0.018f))
                + 0.05f * Procedural.exp(-sq((r - 0.58f) / 0.018f));
        return Math.min(1.2f, i);
    }

    /**
     * Beam along v: a sharp stripe and a wider one around u = 0, both decaying in |v|.
     */
    static float faro(float u, float v, float r) {
        float i = 0.90f * Procedural.exp(-(r * r) / sq(0.035f)) + 0.35f * Procedural.exp(-r / 0.09f);
        i += 0.85f * Procedural.exp(-sq(u) / sq(0.008f)) * Procedural.exp(-Math.abs(v) * 2.4f);
        i += 0.25f * Procedural.exp(-sq(u) / sq(0.035f)) * Procedural.exp(-Math.abs(v) * 3.2f);
        return Math.min(1.3f, i);
    }

    /**
     * Disc of radius 0.20 with limb darkening: limbo is 1 at the centre and 0.55 at the edge and
     * beyond. The halo stays flat at 0.30 inside the disc and decays outside it with scale 0.10.
     */
    static float disco(float u, float v, float r) {
        float rd = 0.20f;

        float limbo = 0.55f + 0.45f * Mth.sqrt(Math.max(0f, 1f - sq(r / rd)));
        float cuerpo = 0.95f * limbo * (1f - Curvas.suave(rd - 0.025f, rd, r));
        float halo = r > rd - 0.01f ? 0.30f * Procedural.exp(-(r - rd) / 0.10f) : 0.30f;
        return Math.min(1f, cuerpo + halo * 0.7f + 0.05f * Procedural.exp(-r / 0.50f));
    }

    /**
     * Plain dot. At r = 0 the sum is 1.10, so the cap of 1 applies.
     */
    static float puntoFino(float u, float v, float r) {
        return Math.min(1f, Procedural.exp(-(r * r) / sq(0.050f)) + 0.10f * Procedural.exp(-r / 0.11f));
    }

    static float estrellaGrande(float u, float v, float r) {
        float i = Procedural.exp(-(r * r) / sq(0.034f)) + 0.34f * Procedural.exp(-r / 0.085f)
                + 0.07f * Procedural.exp(-r / 0.36f);
        float au = Math.abs(u), av = Math.abs(v);

        i += 0.80f * Procedural.exp(-sq(v) / sq(0.0065f)) * Procedural.exp(-au * 1.55f)
                + 0.80f * Procedural.exp(-sq(u) / sq(0.0065f)) * Procedural.exp(-av * 1.55f);

        // Coordinates rotated 45° (0.7071 ≈ 1/√2) add weaker, shorter diagonal spikes beside the
        // main axis cross.
        float d1 = (u - v) * 0.7071f, d2 = (u + v) * 0.7071f;
        i += 0.28f * Procedural.exp(-sq(d1) / sq(0.0085f)) * Procedural.exp(-Math.abs(d2) * 4.2f)
                + 0.28f * Procedural.exp(-sq(d2) / sq(0.0085f)) * Procedural.exp(-Math.abs(d1) * 4.2f);

        i += 0.045f * Procedural.exp(-sq((r - 0.23f) / 0.030f));
        return Math.min(1.4f, i);
    }

    static float ochoPuntas(float u, float v, float r) {
        float i = Procedural.exp(-(r * r) / sq(0.032f)) + 0.30f * Procedural.exp(-r / 0.08f)
                + 0.06f * Procedural.exp(-r / 0.32f);
        for (int k = 0; k < 4; k++) {
            float a = k * (float) Math.PI / 4f;
            float c = Mth.cos(a), s = Mth.sin(a);
            float along = Math.abs(u * c + v * s);
            float perp = -u * s + v * c;
            // Axis spikes (k even) are brighter and longer. The diagonals decay twice as fast and
            // carry a lower weight.
            float largo = k % 2 == 0 ? 1.7f : 3.4f;
            float peso = k % 2 == 0 ? 0.72f : 0.40f;
            i += peso * Procedural.exp(-sq(perp) / sq(0.0072f)) * Procedural.exp(-along * largo);
        }
        return Math.min(1.4f, i);
    }

    /**
     * Ring at r 0.24 with two brighter spots on it at (±0.24, 0), plus a faint inner glow.
     */
    static float lente(float u, float v, float r) {
        float anillo = Procedural.exp(-sq((r - 0.24f) / 0.014f)) * 0.55f;
        float puntos = 0.80f * (Procedural.punto(u, v, 0.24f, 0f, 0.022f)
                + Procedural.punto(u, v, -0.24f, 0f, 0.022f));
        float dentro = 0.12f * Procedural.exp(-r / 0.10f);
        return Math.min(1f, anillo + puntos * 0.7f + dentro);
    }
}
