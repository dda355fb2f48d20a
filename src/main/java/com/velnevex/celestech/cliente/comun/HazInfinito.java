/*
 * Draws a beam running from a start point along a direction, plus a separate impact effect where
 * the direction meets the sky limit; both take their sizes and colours from a shared Estilo.
 * dibujar walks every layer across 72 segments, spacing the points hyperbolically so that
 * distances grow toward a far end set by lanzamiento. For each segment, the combined result of
 * Luz.acercar on both ends decides whether the ANTES or the DESPUES pass draws it. The PROFUNDIDAD
 * pass instead emits plain quads for the last layer only. impacto draws pulsing concentric discs
 * and four spinning rays, scaled by the distance returned from limites.
 */
package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Haz que se extiende hacia el infinito y su impacto en el cielo.
 *
 * <p>La trayectoria se dibuja en perspectiva hiperbólica: cada tramo se coloca a
 * {@code s = K·u/(1-u)} a lo largo de la dirección, así que los tramos se alargan con la
 * distancia.
 */
public final class HazInfinito {
    private HazInfinito() {}

    /**
     * Qué parte dibuja cada llamada: la pasada de profundidad (solo la última capa), los tramos
     * que no quedan tras las nubes, o los que sí.
     */
    public static final int PROFUNDIDAD = 0;

    public static final int ANTES = 1;
    public static final int DESPUES = 2;
    /** Tramos de la curva hiperbólica. */
    private static final int TRAMOS = 72;

    /** Escala de la proyección hiperbólica. */
    private static final float K = 24f;

    /** Parámetros visuales del haz y de su impacto. */
    public record Estilo(
            float[][] capas,
            float abre,
            float abreHasta,
            float entrada,
            float frecPulso,
            float velPulso,
            float pulso,
            float cabeza,
            float[][] impacto,
            float[] rayos,
            float latido,
            float frecLatido,
            float giroRayos) {}

    public static void dibujar(
            VertexConsumer vc,
            Vector3f inicio,
            Vector3f dir,
            float intensidad,
            float lanzamiento,
            float t,
            Luz.Limites limites,
            int pasada,
            Estilo e) {
        // Cubic ease of lanzamiento, capped at 0.9995 so that 1-u never reaches zero and s stays
        // finite; e.g. lanzamiento 0.5 gives uMax ≈ 0.8746 and sFin ≈ 167, while lanzamiento 1
        // gives sFin = 47976.
        float uMax = 0.9995f * (1f - (1f - lanzamiento) * (1f - lanzamiento) * (1f - lanzamiento));
        float sFin = K * uMax / (1f - uMax);
        // la pasada de profundidad solo usa la última capa
        float[][] capas = pasada == PROFUNDIDAD ? new float[][] {e.capas()[e.capas().length - 1]} : e.capas();
        Vector3f punto0 = new Vector3f();
        Vector3f punto1 = new Vector3f();
        for (float[] capa : capas)
            for (int i = 0; i < TRAMOS; i++) {
                float u0 = uMax * i / TRAMOS;
                float u1 = uMax * (i + 1) / TRAMOS;
                float s0 = K * u0 / (1f - u0);
                float s1 = K * u1 / (1f - u1);
                punto0.set(dir).mul(s0).add(inicio);
                punto1.set(dir).mul(s1).add(inicio);
                Vector3f l0 = Luz.lado(dir, punto0).mul(capa[0] * ancho(s0, e));
                Vector3f l1 = Luz.lado(dir, punto1).mul(capa[0] * ancho(s1, e));
                // The non-short-circuit | makes Luz.acercar run on both ends even when the first
                // already returns true.
                boolean trasNubes = Luz.acercar(punto0, l0, limites) | Luz.acercar(punto1, l1, limites);
                // The depth quads are pushed outward by a factor of 1.002 about the origin; l0 and
                // l1 are scaled in place, which is harmless because they are not read again in
                // this iteration.
                if (pasada == PROFUNDIDAD)
                    Luz.cuadro(
                            vc,
                            new Vector3f(punto0).mul(1.002f),
                            new Vector3f(punto1).mul(1.002f),
                            l0.mul(1.002f),
                            l1.mul(1.002f));
                else if ((pasada == DESPUES) == trasNubes) {
                    // Reached only when the pass is DESPUES and the segment lies past the clouds,
                    // or ANTES and it does not; the alpha is the layer's alpha times intensidad
                    // times brillo.
                    float a0 = capa[4] * intensidad * brillo(s0, sFin, lanzamiento, t, e);
                    float a1 = capa[4] * intensidad * brillo(s1, sFin, lanzamiento, t, e);
                    Luz.cinta(vc, punto0, punto1, l0, l1, capa[1], capa[2], capa[3], a0, a1);
                }
            }
    }

    private static float ancho(float s, Estilo e) {
        // Width grows linearly with distance until abreHasta, then stays constant; e.g. abre 0.1
        // and abreHasta 50 gives 6 for any s ≥ 50.
        return 1f + Math.min(s, e.abreHasta()) * e.abre();
    }

    private static float brillo(float s, float fin, float lanzamiento, float t, Estilo e) {
        // Fade-in ramp from the start point, reaching full at s = entrada.
        float entrada = Math.min(1f, s / e.entrada());
        // A 0.8 base plus a sharp travelling wave: negative sine is clamped to zero, raised to the
        // sixth power, and weakened by 1+s/60 with distance.
        float pulso =
                0.8f
                        + e.pulso()
                                * (float)
                                        Math.pow(
                                                Math.max(0f, Mth.sin(s * e.frecPulso() - t * e.velPulso())),
                                                6)
                                / (1f + s / 60f);
        // While launching, a glow at the tip that falls off exponentially behind sFin, over a
        // scale of at least 2.5 or 8% of sFin.
        float cabeza =
                lanzamiento < 1f
                        ? e.cabeza() * (float) Math.exp(-(fin - s) / Math.max(2.5f, fin * 0.08f))
                        : 0f;
        return entrada * (pulso + cabeza);
    }

    /**
     * El impacto en el límite del cielo: discos concéntricos que laten y cuatro rayos giratorios,
     * escalados por {@code fuerza}.
     */
    public static void impacto(
            VertexConsumer vc,
            Vector3f dir,
            Luz.Limites limites,
            float fuerza,
            float t,
            int semilla,
            Estilo e) {
        if (fuerza <= 0f) return;
        Vector3f d = new Vector3f(dir).normalize();
        float escala = limites.distancia(d) / 100f;
        Vector3f c = new Vector3f(d).mul(escala * 100f);
        // Uses X instead of Y when d is nearly vertical, so the cross product does not degenerate.
        Vector3f u =
                new Vector3f(d)
                        .cross(
                                Math.abs(d.y) > 0.95f
                                        ? new Vector3f(1, 0, 0)
                                        : new Vector3f(0, 1, 0))
                        .normalize();
        Vector3f w = new Vector3f(d).cross(u).normalize();
        float latido = 1f + e.latido() * Mth.sin(t * e.frecLatido() + semilla);
        float[][] im = e.impacto();
        for (int k = 0; k < im.length; k++) {
            // Every disc except the last pulses with latido; the last is the core and also
            // supplies the ray base colour.
            float tam = im[k][0] * escala * (k < im.length - 1 ? latido : 1f);
            Luz.disco(vc, c, u, w, tam, im[k][1], im[k][2], im[k][3], im[k][4] * fuerza);
        }
        float[] nucleo = im[im.length - 1];
        float[] ry = e.rayos();
        for (int i = 0; i < 4; i++) {
            // Four rays 90° apart that rotate together over time.
            float ang = t * e.giroRayos() + i * (Mth.HALF_PI);
            Vector3f eje =
                    new Vector3f(u)
                            .mul(Mth.cos(ang))
                            .add(new Vector3f(w).mul(Mth.sin(ang)));
            Vector3f perp = new Vector3f(d).cross(eje).normalize().mul(0.35f * escala);
            Vector3f punta = new Vector3f(eje).mul(ry[0] * latido * escala).add(c);
            // Each ray is a quad whose two tip vertices coincide, giving a triangle that fades
            // from the core colour to alpha 0.
            vc.addVertex(c.x + perp.x, c.y + perp.y, c.z + perp.z)
                    .setColor(nucleo[1], nucleo[2], nucleo[3], 0.8f * fuerza);
            vc.addVertex(c.x - perp.x, c.y - perp.y, c.z - perp.z)
                    .setColor(nucleo[1], nucleo[2], nucleo[3], 0.8f * fuerza);
            vc.addVertex(punta.x, punta.y, punta.z).setColor(ry[1], ry[2], ry[3], 0f);
            vc.addVertex(punta.x, punta.y, punta.z).setColor(ry[1], ry[2], ry[3], 0f);
        }
    }
}
