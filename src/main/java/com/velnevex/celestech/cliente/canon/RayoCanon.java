package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.Trazo;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class RayoCanon {

    private RayoCanon() {}

    private static final float[] ROJO = {1.0F, 0.12F, 0.0F};
    private static final float[] NARANJA = {1.0F, 0.42F, 0.02F};
    private static final float[] BLANCO = {1.0F, 0.86F, 0.55F};
    private static final float[] PLASMA = {1.0F, 0.9F, 0.6F};

    private static final int TRAMOS = 64;
    private static final int MATERIA = 48;

    private static final float ESCALA_IMPACTO = 0.5F;

    /** El cuerpo del rayo: una sola línea ancha rojiza que hierve a lo largo. */
    static void cuerpo(VertexConsumer vc, Vector3f boca, Vector3f dir, float fuerza,
                       float lanzamiento, float t, Luz.Limites limites) {
        // Below this strength nothing is drawn at all; the same cutoff guards dibujar and impacto.
        if (fuerza <= 0.01F) return;
        // The launch curve is capped just under 1 so the beam end never reaches the full parameter
        // range passed to Trazo.distancia.
        float uFin = 0.9995F * Curvas.suave(lanzamiento);
        Vector3f[] p = new Vector3f[TRAMOS + 1];
        float[] ancho = new float[TRAMOS + 1];
        float[] alfa = new float[TRAMOS + 1];
        float[] minimo = new float[TRAMOS + 1];
        for (int i = 0; i <= TRAMOS; i++) {
            float s = Trazo.distancia(Trazo.u(i, TRAMOS, uFin));
            p[i] = punto(boca, dir, s);
            ancho[i] = 0.70F * (1.0F + 0.30F * Trazo.ruido(s * 0.7F - t * 14.0F + 3.0F));
            // Alpha ramps in over the first stretch: at s = 0 it starts at 0.3 of full and reaches
            // full at s = 0.21.
            alfa[i] = 0.42F * fuerza * Math.min(1.0F, s / 0.3F + 0.3F) * Trazo.lejania(s);
            minimo[i] = Trazo.afinado(s);
        }
        // Drawn in one colour, with minimo as the per-point minimum width floor.
        Trazo.linea(vc, p, ancho, alfa, 1.0F, 0.38F, 0.02F, limites, minimo);
    }

    /**
     * El rayo del cañón: un núcleo de tres capas, arcos de plasma alrededor,
     * aros que lo recorren y motas del color del astro que giran en torno a él.
     * El largo crece con {@code lanzamiento}.
     */
    static void dibujar(VertexConsumer vc, Vector3f boca, Vector3f dir, float fuerza,
                        float lanzamiento, float t, int astro, Luz.Limites limites,
                        Vector3f izq, Vector3f arriba) {
        if (fuerza <= 0.01F) return;
        float uFin = 0.9995F * Curvas.suave(lanzamiento);
        // b holds two vectors used as the cross-section axes around dir for arcs, rings and motes.
        Vector3f[] b = Trazo.base(dir);

        // These arrays are reused by all three core layers; every entry is rewritten before each
        // Trazo.linea call.
        Vector3f[] p = new Vector3f[TRAMOS + 1];
        float[] ancho = new float[TRAMOS + 1];
        float[] alfa = new float[TRAMOS + 1];
        float[] minimo = new float[TRAMOS + 1];

        // Núcleo del rayo: tres capas, de la roja ancha a la blanca fina.
        float[][] capas = {{1.30F, 0.45F}, {0.55F, 0.75F}, {0.15F, 1.0F}};
        float[][] colores = {ROJO, NARANJA, BLANCO};
        // Parpadeo suave: interpola entre valores al azar de cada paso.
        float fase = t * 8.0F;
        // ff is the fractional part of fase; suaveF eases it with 3f² − 2f³ so the flicker has no
        // kinks between steps.
        float ff = fase - (float) Math.floor(fase);
        float suaveF = ff * ff * (3.0F - 2.0F * ff);
        // Flicker stays within 0.94 to 1.0 because the hash values are blended into a 0.06 band.
        float parpadeo = 0.94F + 0.06F * Mth.lerp(suaveF,
                Trazo.hash((int) Math.floor(fase)), Trazo.hash((int) Math.floor(fase) + 1));
        for (int k = 0; k < capas.length; k++) {
            for (int i = 0; i <= TRAMOS; i++) {
                float s = Trazo.distancia(Trazo.u(i, TRAMOS, uFin));
                p[i] = punto(boca, dir, s);
                // The thin white layer (k == 2) boils faster and less; the outer layers get a
                // per-layer phase offset k * 3.
                float hierve = k == 2 ? 1.0F + 0.12F * Trazo.ruido(s * 1.3F - t * 30.0F)
                        : 1.0F + 0.32F * Trazo.ruido(s * 0.7F - t * 14.0F + k * 3);
                ancho[i] = capas[k][0] * hierve;
                // Mientras el rayo se lanza, su punta brilla más.
                float punta = lanzamiento < 1.0F && i > 60 ? 1.8F : 1.0F;
                alfa[i] = capas[k][1] * fuerza * parpadeo
                        * Math.min(1.0F, s / 0.3F + 0.3F) * punta * Trazo.lejania(s);
                minimo[i] = Trazo.afinado(s);
            }
            Trazo.linea(vc, p, ancho, alfa, colores[k][0], colores[k][1], colores[k][2], limites, minimo);
        }

        // Arcos de plasma alrededor del rayo, cerca de la boca.
        int semilla = (int) (t * 12.0F);
        // Plasma arcs cover at most 32 units, or the current beam length if shorter.
        float largoPlasma = Math.min(32.0F, Trazo.distancia(uFin));
        int puntos = 40;
        for (int arco = 0; arco < 3; arco++) {
            Vector3f[] q = new Vector3f[puntos + 1];
            float[] an = new float[puntos + 1];
            float[] al = new float[puntos + 1];
            for (int i = 0; i <= puntos; i++) {
                // The 1.3 exponent packs points closer together near the muzzle.
                float s = largoPlasma * (float) Math.pow(i / (float) puntos, 1.3F);
                int h = semilla * 131 + i * 7 + arco * 977;
                // 2.094 is about 2π/3, spacing the three arcs a third of a turn apart.
                float ang = arco * 2.094F + s * 0.6F + t * 3.0F + (Trazo.hash(h) - 0.5F) * 1.3F;
                float r = 0.28F + 0.30F * Trazo.hash(h + 5) + s * 0.006F;
                q[i] = punto(boca, dir, s).add(
                        b[0].x * Mth.cos(ang) * r + b[1].x * Mth.sin(ang) * r,
                        b[0].y * Mth.cos(ang) * r + b[1].y * Mth.sin(ang) * r,
                        b[0].z * Mth.cos(ang) * r + b[1].z * Mth.sin(ang) * r);
                an[i] = 0.035F;
                // Alpha fades out toward the far end of the arc and fades in over the first 0.4
                // units; max(1, …) keeps the divisor from reaching zero.
                al[i] = 0.90F * fuerza * (1.0F - s / Math.max(1.0F, largoPlasma))
                        * Math.min(1.0F, s / 0.4F);
            }
            Trazo.linea(vc, q, an, al, PLASMA[0], PLASMA[1], PLASMA[2], limites);
            // The same points are redrawn as a wider, dimmer orange halo around the thin plasma
            // line.
            for (int i = 0; i <= puntos; i++) {
                an[i] = 0.12F;
                al[i] = al[i] * 0.3F;
            }
            Trazo.linea(vc, q, an, al, NARANJA[0], NARANJA[1], NARANJA[2], limites);
        }

        // Dos aros que salen de la boca y se abren…
        for (int k = 0; k < 2; k++) {
            // Each ring cycles every 0.32 time units, and the two are half a cycle apart.
            float f = Luz.frac(t / 0.32F + k * 0.5F);
            Vector3f c = punto(boca, dir, f * 2.6F);
            Trazo.aro(vc, c, b[0], b[1], 0.30F + f * 2.0F, 0.06F + 0.12F * f,
                    0.0F, (float) (Math.PI * 2), 28, NARANJA[0], NARANJA[1], NARANJA[2],
                    0.80F * fuerza * (1.0F - f) * (1.0F - f), limites);
        }
        // …y cuatro aros blancos que recorren el rayo. Si de lejos quedarían
        // por debajo del radio mínimo, se agrandan hasta él y se atenúan en
        // la misma proporción.
        for (int k = 0; k < 4; k++) {
            float f = Luz.frac(t * 1.6F + k / 4.0F);
            float s = Trazo.distancia(f * uFin);
            Vector3f c = punto(boca, dir, s);
            float radio = 0.42F + s * 0.004F;
            // The minimum radius grows with distance from the origin: at 100 units it is 0.8 times
            // the afinado factor.
            float min = c.length() * 0.008F * Trazo.afinado(s);
            float a = 0.55F * fuerza * (1.0F - f) * Math.min(1.0F, f * 15.0F) * Trazo.lejania(s);
            if (radio < min) {
                // Example: radio 0.5 against min 1.0 gives a ring twice as large at half the
                // alpha.
                a *= radio / min;
                radio = min;
            }
            Trazo.aro(vc, c, b[0], b[1], radio, 0.07F,
                    0.0F, (float) (Math.PI * 2), 24, BLANCO[0], BLANCO[1], BLANCO[2], a, limites);
        }

        // Motas del color del astro que giran alrededor del rayo.
        float ar = ((astro >> 16) & 0xFF) / 255.0F;
        float ag = ((astro >> 8) & 0xFF) / 255.0F;
        float ab = (astro & 0xFF) / 255.0F;
        // A one-element array that receives the brightness written by Trazo.radioVisible.
        float[] brillo = new float[1];
        for (int k = 0; k < MATERIA; k++) {
            float h = Trazo.hash(k + 300);
            float f = Luz.frac(h + t * 0.11F * (0.7F + 0.6F * Trazo.hash(k + 301)));
            // Las motas van del extremo del rayo hacia la boca.
            float u = (1.0F - f) * uFin;
            float s = Trazo.distancia(u);
            // 2.39996 radians is the golden angle, which spreads the motes evenly around the beam.
            float ang = k * 2.39996F + s * 0.5F + t * 2.0F;
            float r = (0.30F + 0.45F * Trazo.hash(k + 302)) * (1.0F + Math.min(s, 60.0F) * 0.015F);
            Vector3f c = punto(boca, dir, s).add(
                    b[0].x * Mth.cos(ang) * r + b[1].x * Mth.sin(ang) * r,
                    b[0].y * Mth.cos(ang) * r + b[1].y * Mth.sin(ang) * r,
                    b[0].z * Mth.cos(ang) * r + b[1].z * Mth.sin(ang) * r);

            // A copy of izq, because Luz.acercar may change it along with c.
            Vector3f lado = new Vector3f(izq);
            Luz.acercar(c, lado, limites);
            float radio = Trazo.radioVisible(c,
                    (0.08F + 0.08F * h + Math.min(s, 80.0F) * 0.003F) * lado.length(), brillo);
            // La mota aparece y se desvanece a lo largo de su recorrido.
            float a = fuerza * (float) Math.pow(Mth.sin(f * (float) Math.PI), 0.4F)
                    * brillo[0] * Curvas.suave((lanzamiento - 0.7F) / 0.3F)
                    * Trazo.lejania(s);
            Luz.disco(vc, c, izq, arriba, radio * 2.2F, ar, ag, ab, 0.45F * a);
            // The inner core takes the mote colour mixed 60% toward white.
            Luz.disco(vc, c, izq, arriba, radio, mezcla(ar, 1.0F, 0.6F), mezcla(ag, 1.0F, 0.6F), mezcla(ab, 1.0F, 0.6F), 0.95F * a);
        }
    }

    private static Vector3f punto(Vector3f boca, Vector3f dir, float s) {
        return new Vector3f(dir).mul(s).add(boca);
    }

    private static float mezcla(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * El impacto de un disparo donde el rayo toca los límites: destellos
     * superpuestos que laten, chorros radiales, ondas expansivas y brasas
     * que se alejan del centro. Su tamaño crece con la distancia.
     */
    static void impacto(VertexConsumer vc, Vector3f dir, Luz.Limites limites,
                        float fuerza, float t, int astro,
                        Vector3f izq, Vector3f arriba) {
        if (fuerza <= 0.01F) return;
        Vector3f d = new Vector3f(dir).normalize();
        // Donde el rayo toca los límites.
        float pos = limites.distancia(d);
        // Size scales with the hit distance: at 100 units e equals ESCALA_IMPACTO (0.5).
        float e = (pos / 100.0F) * ESCALA_IMPACTO;
        Vector3f c = new Vector3f(d).mul(pos);
        Vector3f[] b = Trazo.base(d);

        float ar = ((astro >> 16) & 0xFF) / 255.0F;
        float ag = ((astro >> 8) & 0xFF) / 255.0F;
        float ab = (astro & 0xFF) / 255.0F;

        // Latido de los destellos.
        float late = 1.0F + 0.18F * Mth.sin(t * 9.0F) + 0.10F * Trazo.ruido(t * 7.0F);

        // Resplandor rojo exterior.
        Luz.disco(vc, c, izq, arriba, 17.0F * e * late, ROJO[0], ROJO[1], ROJO[2], 0.30F * fuerza);

        // Capas interiores: naranja, del color del astro y blanca en el centro.
        Luz.disco(vc, c, izq, arriba, 8.0F * e * late, NARANJA[0], NARANJA[1], NARANJA[2], 0.55F * fuerza);
        // The astro-coloured layer is the only one that does not pulse with late.
        Luz.disco(vc, c, izq, arriba, 4.5F * e, ar, ag, ab, 0.60F * fuerza);
        Luz.disco(vc, c, izq, arriba, 2.2F * e * late, BLANCO[0], BLANCO[1], BLANCO[2], 1.00F * fuerza);

        // Chorros radiales.
        for (int k = 0; k < 8; k++) {
            float ang = k * (float) (Math.PI * 2) / 8 + t * 0.4F + 0.2F * Trazo.ruido(t * 3.0F + k * 5);
            float largo = (9.0F + 5.0F * Trazo.ruido(t * 4.0F + k * 11)) * e;
            Vector3f eje = new Vector3f(b[0]).mul(Mth.cos(ang))
                    .add(new Vector3f(b[1]).mul(Mth.sin(ang)));
            Vector3f[] q = {
                    new Vector3f(eje).mul(1.2F * e).add(c),
                    new Vector3f(eje).mul(largo * 0.45F).add(c),
                    new Vector3f(eje).mul(largo).add(c)
            };
            Trazo.linea(vc, q, new float[]{0.35F * e, 0.20F * e, 0.02F * e},
                    new float[]{0.90F * fuerza, 0.50F * fuerza, 0.0F},
                    BLANCO[0], BLANCO[1], BLANCO[2], null);
        }

        // Anillos de onda expansiva.
        for (int k = 0; k < 2; k++) {
            float f = Luz.frac(t * 0.6F + k * 0.5F);
            Trazo.aro(vc, c, b[0], b[1], (3.0F + f * 18.0F) * e, 0.45F * e,
                    0.0F, (float) (Math.PI * 2), 40, NARANJA[0], NARANJA[1], NARANJA[2],
                    0.60F * fuerza * (float) Math.pow(1.0F - f, 1.5D), null);
        }

        // Brasas que se alejan del centro.
        for (int k = 0; k < 22; k++) {
            float f = Luz.frac(t * 1.1F + Trazo.hash(k + 500));
            float ang = Trazo.hash(k + 501) * (float) (Math.PI * 2);
            float dist = (2.0F + f * 15.0F * (0.6F + 0.6F * Trazo.hash(k + 502))) * e;
            Vector3f p = new Vector3f(b[0]).mul(Mth.cos(ang) * dist)
                    .add(new Vector3f(b[1]).mul(Mth.sin(ang) * dist))
                    .add(c);
            float a = fuerza * (1.0F - f);
            Luz.disco(vc, p, izq, arriba, (0.70F * (1.0F - f) + 0.25F) * e,
                    ar, ag, ab, 0.5F * a);
            Luz.disco(vc, p, izq, arriba, (0.30F * (1.0F - f) + 0.10F) * e,
                    BLANCO[0], BLANCO[1], BLANCO[2], 0.9F * a);
        }
    }
}
