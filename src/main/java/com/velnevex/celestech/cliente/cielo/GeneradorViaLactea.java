package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

/**
 * Horneado de la Vía Láctea en una textura de coordenadas galácticas (latitudes de +30° a −30°):
 * bulbo brillante, disco, brazos, nubes FBM a varias escalas, carriles de polvo que muerden la luz,
 * zonas rosadas y grano de estrellas sueltas.
 */
public final class GeneradorViaLactea {

    private GeneradorViaLactea() {}

    /** Rellena {@code rgba} (ancho×alto×4, en flotante 0–1) con la Vía Láctea, en paralelo por filas. */
    public static float[] calcular(int ancho, int alto) {
        float[] rgba = new float[ancho * alto * 4];
        // Rows run in parallel. Each row writes only its own range of rgba and uses its own
        // scratch array c, so threads never share data.
        java.util.stream.IntStream.range(0, alto).parallel().forEach(y -> {
            float[] c = new float[3];
            for (int x = 0; x < ancho; x++) {
                // Sampling at the pixel centre. Row 0 is latitude +30° and the last row is near
                // -30°.
                pixel((x + 0.5f) / ancho, 30f - 60f * (y + 0.5f) / alto, x, y, c);
                int o = (y * ancho + x) * 4;
                rgba[o] = c[0];
                rgba[o + 1] = c[1];
                rgba[o + 2] = c[2];
                rgba[o + 3] = 1f;
            }
        });
        return rgba;
    }

    /** UN píxel en coords galácticas: {@code vueltas} = ℓ/360, {@code b} en grados. Escribe rgb en {@code c}. */
    static void pixel(float vueltas, float b, int px, int py, float[] c) {
        float l = vueltas * 360f;
        // Longitude folded around the centre, for example l = 350 gives dl = 10.
        float dl = Math.abs(l > 180f ? l - 360f : l);                             // distancia al centro galáctico
        float ab = Math.abs(b);                                                   // latitud absoluta

        float bulbo = (float) Math.exp(-Curvas.sq(dl / 26f) - Curvas.sq(b / 11f));
        float grosor = 5.2f + 4.8f * (float) Math.exp(-Curvas.sq(dl / 55f));      // la banda engorda hacia el centro
        float disco = (float) Math.exp(-ab / grosor);
        float brazos = 0.62f + 0.38f * fbm(vueltas, 5, b * 0.06f, 11, 4);         // variación a gran escala
        float nubes = fbm(vueltas, 38, b * 0.3f + 3f, 23, 6);                     // nubes medianas
        float finas = fbm(vueltas, 150, b * 1.1f + 7f, 31, 4);                    // detalle fino
        float radial = 0.3f + 0.7f * (float) Math.exp(-Curvas.sq(dl / 85f));

        float brillo = disco * radial * brazos * (0.32f + 1.05f * nubes) * (0.85f + 0.3f * finas)
                + 1.25f * bulbo * (0.65f + 0.55f * nubes);

        // CARRILES DE POLVO: filamentos de un FBM con coordenadas deformadas, limitados a una franja
        // junto al plano, más nubes oscuras sueltas
        float lw = vueltas + 0.04f * (fbm(vueltas, 7, b * 0.08f + 5f, 41, 4) - 0.5f);   // bordes curvos, no gajos
        float bw = b + 4.2f * (fbm(vueltas, 11, b * 0.1f + 9f, 43, 4) - 0.5f);
        // Folding the noise around 0.5 turns its midline into thin ridges. Cubing the result
        // narrows those ridges further.
        float hilo = 1f - Math.abs(2f * fbm(lw, 60, bw * 0.45f, 47, 5) - 1f);    // filamentos: crestas del FBM
        hilo = hilo * hilo * hilo;
        float fino = 2.4f + 3f * (float) Math.exp(-Curvas.sq(dl / 45f));         // anchura de la franja, mayor hacia el centro
        float mascara = (float) Math.exp(-Curvas.sq(bw / fino)) * (0.5f + 0.5f * (float) Math.exp(-Curvas.sq(dl / 80f)));
        float nubesOscuras = (float) Math.pow(fbm(vueltas, 26, b * 0.22f + 13f, 53, 5), 2.2) * 2.2f
                * (float) Math.exp(-Curvas.sq(b / 9f));                           // nubes oscuras cerca del plano
        // Capped at 0.95 so even the densest dust lane lets a little light through.
        float tapado = Mth.clamp(0.92f * hilo * mascara + 0.55f * Math.min(1f, nubesOscuras) * (float) Math.exp(-Curvas.sq(bw / 7f)), 0f, 0.95f);
        brillo *= 1f - tapado;

        // ESTRELLAS SUELTAS: grano aleatorio, algo más frecuente donde hay más brillo.
        float azar = hash(px, py, 61);
        // Only about 0.45% of pixels become stars, rising to about 0.85% where brightness reaches
        // 1. The hash depends on the pixel, so the grain is fixed for a given texture size.
        float grano = azar > 0.9955f - 0.004f * Math.min(1f, brillo) ? 0.9f * Math.min(1f, 0.3f + brillo) : 0f;
        brillo += grano * 0.4f;

        // TAPER: el brillo se apaga entre 9° y 25° de latitud.
        float taper = 1f - Curvas.suave(9f, 25f, ab);
        // Squaring the taper makes the fade sharper. Beyond 25° of latitude the brightness is 0.
        brillo *= taper * taper;

        // COLOR: cálido en el bulbo y las nubes densas, frío en el disco, con zonas rosadas.
        float calidez = Mth.clamp(bulbo * 1.3f + 0.15f * Curvas.suave(0.45f, 0.75f, nubes), 0f, 1f);
        float rosa = Curvas.suave(0.64f, 0.82f, fbm(vueltas, 24, b * 0.2f + 17f, 71, 4)) * disco * (1f - bulbo);
        float[] frio = {0.78f, 0.86f, 1.00f}, calido = {1.00f, 0.82f, 0.58f}, pinta = {1f, 0.66f, 0.78f};
        for (int k = 0; k < 3; k++) {
            float tono = Mth.lerp(calidez, frio[k], calido[k]);
            tono = Mth.lerp(0.45f * rosa, tono, pinta[k]);
            c[k] = Mth.clamp(tono * brillo * 0.62f, 0f, 1f);
        }
    }

    /** Ruido de valor 2D suavizado (smoothstep) con celdas módulo {@code periodo} (en x): mosaico sin
     *  costuras a lo largo de la vuelta completa. */
    private static float ruido(float x, float y, int s, int periodo) {
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        // Wrapping the lattice columns modulo periodo makes the last column match the first, so
        // the seam at ℓ = 360° is hidden.
        int i0 = Math.floorMod(ix, periodo), i1 = Math.floorMod(ix + 1, periodo);
        float a = hash(i0, iy, s), b = hash(i1, iy, s);
        float c = hash(i0, iy + 1, s), d = hash(i1, iy + 1, s);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    /** Ruido fractal: suma de octavas de {@link #ruido}, con x periódica cada {@code celdas} para
     *  cerrar la vuelta entera sin costura; cada octava dobla la frecuencia y el periodo. */
    private static float fbm(float vueltas, int celdas, float y, int s, int oct) {
        float suma = 0f, amp = 0.5f, norma = 0f;
        // x spans exactly `celdas` cells per turn, and the period doubles alongside x in each
        // octave, so every octave still wraps seamlessly.
        float x = vueltas * celdas;
        int per = celdas;
        for (int o = 0; o < oct; o++) {
            suma += amp * ruido(x, y, s + o * 101, per);
            norma += amp;
            amp *= 0.52f;
            x *= 2f;
            y *= 2f;
            per *= 2;
        }
        // Dividing by the sum of the amplitudes keeps the result in the same range as a single
        // ruido call.
        return suma / norma;
    }

    private static float hash(int x, int y, int s) {
        return Procedural.hash(x, y, s);
    }
}
