package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.Trazo;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Geometria del rayo del radar: el chorro (capa exterior cian + nucleo
 * blanco + remolino helicoidal + ondas + paquetes de energia) y la fijacion
 * sobre el objetivo (foco, aro de carga y reticulo).
 */
final class RayoRadar {
    private RayoRadar() {}

    // Paleta del rayo.
    private static final float[] CIAN = {0.20f, 0.85f, 1.0f};
    private static final float[] BLANCO = {0.85f, 1.0f, 1.0f};
    private static final float[] VERDE = {0.35f, 1.0f, 0.55f};

    private static final int TRAMOS = 56;
    private static final int ONDAS = 6;
    private static final int PAQUETES = 9;
    /** Tamano de la fijacion relativo a su distancia. */
    private static final float ESCALA_FIJACION = 0.55f;

    /**
     * Chorro del rayo: capa exterior cian + nucleo blanco, dos hilos
     * helicoidales que giran, ondas que viajan por el chorro y paquetes de
     * energia verdes.
     */
    static void dibujar(VertexConsumer vc, Vector3f inicio, Vector3f dir, float fuerza,
                        float lanzamiento, float t, Luz.Limites limites, Vector3f izq, Vector3f arriba) {
        if (fuerza <= 0.01f) return;
        // Clamped just under 1 so the beam end stays short of the limit; the smooth curve eases
        // the beam's growth while it launches.
        float uFin = 0.9995f * Curvas.suave(lanzamiento);
        Vector3f[] b = Trazo.base(dir);

        // Capa 0 = exterior cian ancha, capa 1 = nucleo blanco fino.
        Vector3f[] p = new Vector3f[TRAMOS + 1];
        float[] ancho = new float[TRAMOS + 1];
        float[] alfa = new float[TRAMOS + 1];
        float[] minimo = new float[TRAMOS + 1];
        for (int capa = 0; capa < 2; capa++) {
            for (int i = 0; i <= TRAMOS; i++) {
                float s = Trazo.distancia(Trazo.u(i, TRAMOS, uFin));
                p[i] = punto(inicio, dir, s);
                ancho[i] = capa == 0 ? 0.42f : 0.06f;
                // Mientras se lanza, la punta brilla mas.
                float punta = lanzamiento < 1.0f && i > 52 ? 1.6f : 1.0f;
                // Fades in over the first ~0.32 units: at s=0 alpha starts at 20%, and reaches
                // full at s=0.32.
                alfa[i] = (capa == 0 ? 0.42f : 1.0f) * fuerza * Math.min(1.0f, s / 0.4f + 0.2f) * punta
                        * Trazo.lejania(s);
                minimo[i] = Trazo.afinado(s);
            }
            float[] c = capa == 0 ? CIAN : BLANCO;
            Trazo.linea(vc, p, ancho, alfa, c[0], c[1], c[2], limites, minimo);
        }

        // Remolino helicoidal: dos hilos desfasados media vuelta.
        int puntos = 60;
        for (int hilo = 0; hilo < 2; hilo++) {
            Vector3f[] h = new Vector3f[puntos + 1];
            float[] an = new float[puntos + 1];
            float[] al = new float[puntos + 1];
            for (int i = 0; i <= puntos; i++) {
                // The helix spans at most 18 units of beam; its alpha falls linearly to 0 at s=18
                // and its radius shrinks to half by s=18.
                float s = Math.min(18.0f, Trazo.distancia(uFin)) * i / (float) puntos;
                // Phase offset of PI per thread puts the two threads opposite; subtracting t*7
                // spins them over time.
                float ang = hilo * Mth.PI + s * 2.4f - t * 7.0f;
                float r = 0.17f * (1.0f - s / 36.0f);
                h[i] = punto(inicio, dir, s)
                        .add(b[0].x * Mth.cos(ang) * r + b[1].x * Mth.sin(ang) * r,
                                b[0].y * Mth.cos(ang) * r + b[1].y * Mth.sin(ang) * r,
                                b[0].z * Mth.cos(ang) * r + b[1].z * Mth.sin(ang) * r);
                an[i] = 0.022f;
                al[i] = 0.6f * fuerza * (1.0f - s / 18.0f) * Math.min(1.0f, s / 0.6f);
            }
            Trazo.linea(vc, h, an, al, CIAN[0], CIAN[1], CIAN[2], limites);
        }

        // Ondas: anillos que viajan por el chorro hacia el objetivo.
        for (int k = 0; k < ONDAS; k++) {
            // Each wave is offset by 1/ONDAS of the cycle so the six rings are evenly spaced along
            // the beam.
            float f = Luz.frac(t * 0.45f + k / (float) ONDAS);
            float s = Trazo.distancia(f * uFin);
            Vector3f c = punto(inicio, dir, s);
            float radio = Math.min(2.2f, 0.32f + s * 0.02f);
            float min = c.length() * 0.01f * Trazo.afinado(s);
            // sqrt(1-f) fades the ring as it nears the target, and min(1, 12f) fades it in over
            // the first twelfth of its travel.
            float a = 0.75f * fuerza * (float) Math.sqrt(1.0f - f) * Math.min(1.0f, f * 12.0f) * Trazo.lejania(s);
            // Por debajo del tamano minimo se agranda y se atenua.
            if (radio < min) {
                a *= radio / min;
                radio = min;
            }
            Trazo.aro(vc, c, b[0], b[1], radio, 0.06f, 0.0f, Mth.TWO_PI, 28, BLANCO[0], BLANCO[1], BLANCO[2], a,
                    limites);
            Trazo.aro(vc, c, b[0], b[1], radio, 0.22f, 0.0f, Mth.TWO_PI, 28, CIAN[0], CIAN[1], CIAN[2], a * 0.35f,
                    limites);
        }

        // Paquetes de energia que vuelven por el chorro.
        for (int k = 0; k < PAQUETES; k++) {
            float f = Luz.frac(t * 0.32f + Trazo.hash(k) * 0.9f + k / (float) PAQUETES);
            // Using 1-f makes packets travel from the tip back toward the start.
            float u = (1.0f - f) * uFin;
            float s = Trazo.distancia(u);
            float largo = 0.8f + s * 0.06f;
            // 2.39996 rad is the golden angle, so successive packets spread around the beam
            // without lining up.
            float ang = k * 2.39996f;
            float r = 0.16f + s * 0.003f;
            Vector3f lado = new Vector3f(b[0]).mul(Mth.cos(ang) * r).add(new Vector3f(b[1]).mul(Mth.sin(ang) * r));
            Vector3f[] q = {punto(inicio, dir, s).add(lado), punto(inicio, dir, s + largo * 0.5f).add(lado),
                    punto(inicio, dir, s + largo).add(lado)};
            // sin(f*PI) is 0 at both ends of the trip, so packets fade in and out instead of
            // popping.
            float a = 0.9f * fuerza * Mth.sin(f * Mth.PI) * Trazo.lejania(s);
            Trazo.linea(vc, q, new float[]{0.05f, 0.07f, 0.05f}, new float[]{a * 0.4f, a, a * 0.2f},
                    VERDE[0], VERDE[1], VERDE[2], limites);
            Trazo.linea(vc, q, new float[]{0.18f, 0.22f, 0.18f}, new float[]{a * 0.15f, a * 0.35f, a * 0.08f},
                    VERDE[0], VERDE[1], VERDE[2], limites);
        }
    }

    /** Punto a distancia s sobre el rayo. */
    private static Vector3f punto(Vector3f inicio, Vector3f dir, float s) {
        return new Vector3f(dir).mul(s).add(inicio);
    }

    // ---- Fijacion sobre el objetivo ------------------------------------

    /**
     * Reticulo de fijacion en la punta: foco central + aro de carga (arco
     * verde que se completa con el progreso) + corchetes que giran + cruz +
     * onda de captura + linea de escaneo.
     */
    static void fijacion(VertexConsumer vc, Vector3f dir, Luz.Limites limites,
                         float fuerza, float progreso, float t, Vector3f izq, Vector3f arriba) {
        if (fuerza <= 0.01f) return;
        Vector3f d = new Vector3f(dir).normalize();
        float s = limites.distancia(d);
        // Example: at s=100 the scale is 0.55, so the central focus disc has radius 1.76.
        float k = (s / 100f) * ESCALA_FIJACION; // la fijacion escala con la distancia
        Vector3f c = new Vector3f(d).mul(s);
        Vector3f[] b = Trazo.base(d);

        // Foco central.
        Luz.disco(vc, c, izq, arriba, 3.2f * k, CIAN[0], CIAN[1], CIAN[2], 0.35f * fuerza);
        Luz.disco(vc, c, izq, arriba, 1.1f * k, BLANCO[0], BLANCO[1], BLANCO[2], 0.8f * fuerza);

        // Aro interior cian tenue.
        Trazo.aro(vc, c, b[0], b[1], 4.5f * k, 0.16f * k, 0, Mth.TWO_PI, 40,
                CIAN[0], CIAN[1], CIAN[2], 0.5f * fuerza, null);
        // Aro de carga: arco verde que se completa segun el progreso de escaneo.
        float r0 = 5.6f * k, grosor = 0.32f * k;
        float a0 = -Mth.HALF_PI;
        float barrido = Mth.TWO_PI * Mth.clamp(progreso, 0f, 1f);
        // Skips the bright arc at near-zero progress; the segment count grows with progress but is
        // at least 4.
        if (barrido > 0.01f)
            Trazo.aro(vc, c, b[0], b[1], r0, grosor, a0, a0 + barrido,
                    Math.max(4, (int) (48 * progreso)), VERDE[0], VERDE[1], VERDE[2], 0.95f * fuerza, null);
        // Resto del aro, verde tenue.
        Trazo.aro(vc, c, b[0], b[1], r0, 0.2f * k, a0 + barrido, a0 + Mth.TWO_PI, 40,
                VERDE[0], VERDE[1], VERDE[2], 0.15f * fuerza, null);

        // Corchetes blancos que giran alrededor del aro.
        float giro = t * 0.6f;
        for (int i = 0; i < 4; i++) {
            float a = giro + i * Mth.HALF_PI;
            Trazo.aro(vc, c, b[0], b[1], 7.6f * k, 0.24f * k,
                    a - 0.28f, a + 0.28f, 10, BLANCO[0], BLANCO[1], BLANCO[2], 0.85f * fuerza, null);
            // Cruz en diagonal, cian.
            float m = i * Mth.HALF_PI + Mth.PI / 4f;
            Vector3f eje = new Vector3f(b[0]).mul(Mth.cos(m)).add(new Vector3f(b[1]).mul(Mth.sin(m)));
            Vector3f[] cruz = { new Vector3f(eje).mul(9.0f * k).add(c), new Vector3f(eje).mul(11.5f * k).add(c) };
            Trazo.linea(vc, cruz, new float[]{0.14f * k, 0.14f * k},
                    new float[]{0.7f * fuerza, 0.2f * fuerza}, CIAN[0], CIAN[1], CIAN[2], null);
        }

        // Onda de captura: anillo que se contrae y se desvanece en bucle.
        float f = Luz.frac(t / 1.3f);
        // The ring shrinks from 15k to 8k radius over each 1.3-unit period while fading out.
        Trazo.aro(vc, c, b[0], b[1], (15f - 7f * f) * k, 0.2f * k, 0, Mth.TWO_PI, 40,
                CIAN[0], CIAN[1], CIAN[2], 0.55f * fuerza * (1f - f) * Math.min(1f, f * 6f), null);

        // Linea de escaneo que cruza el reticulo.
        float y = Mth.sin(t * 1.4f) * 5.0f * k;
        Vector3f desde = new Vector3f(c).add(new Vector3f(b[1]).mul(y));
        Vector3f barre = new Vector3f(b[0]).mul(6.5f * k);
        Trazo.linea(vc, new Vector3f[]{ new Vector3f(desde).sub(barre), new Vector3f(desde), new Vector3f(desde).add(barre) },
                new float[]{0.07f * k, 0.09f * k, 0.07f * k}, new float[]{0f, 0.6f * fuerza, 0f},
                BLANCO[0], BLANCO[1], BLANCO[2], null);
    }
}
