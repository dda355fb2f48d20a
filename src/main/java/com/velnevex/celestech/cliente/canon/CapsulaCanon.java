package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.canon.VisualCanon;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.Trazo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometría y brillo de la cápsula del canon:
 *
 * <ul>
 *   <li>{@link #cuerpo} — el tubo translúcido, cuyo radio ondula más con la agitación.</li>
 *   <li>{@link #luz} — el brillo interior: discos, plasma central, espiras, arcos hacia los
 *       barrotes, partículas y un pulso al fondo.</li>
 * </ul>
 */
final class CapsulaCanon {
    private CapsulaCanon() {}

    // Medidas de la cápsula en espacio del modelo.
    private static final float CY = 70f;
    private static final float Z0 = 30.5f;
    private static final float Z1 = 49.5f;
    private static final float RADIO = 5.7f;

    /** Radio hasta el que llegan los arcos. */
    private static final float BARROTES = 6.4f;

    static final float VER = 56f;

    private static final float[] ROJO     = {0.75f, 0.08f, 0.00f};
    private static final float[] NARANJA  = {1.00f, 0.45f, 0.05f};
    private static final float[] AMBAR    = {1.00f, 0.72f, 0.30f};
    private static final float[] BLANCO   = {1.00f, 0.95f, 0.80f};

    /** Agitación a partir de la carga y de la intensidad visual (atenuada si no dispara). */
    private static float agitacion(CanonBE c) {
        VisualCanon v = c.visual;
        // Takes the larger of charge and intensity; intensity counts at 60% when not firing, so
        // 0.5 gives 0.3.
        return Math.max(v.carga, v.intensidad * (c.estado() == EstadoCanon.DISPARANDO ? 1f : 0.6f));
    }

    private static Vector3f p(Matrix4f m, float x, float y, float z) {
        return m.transformPosition(new Vector3f(x, y, z));
    }

    // ── cuerpo ──────────────────────────────────────────────────────────────────────

    /**
     * Tubo de 16 lados entre Z0 y Z1, con radio que ondula en el ángulo y en el tiempo,
     * degradado de rojo a naranja según la altura.
     */
    static void cuerpo(VertexConsumer vc, CanonBE c) {
        Matrix4f m = c.visual.capsula;
        float t = c.visual.tiempo;
        float ag = agitacion(c);
        int lados = 16;

        for (int i = 0; i < lados; i++) {
            float a0 = i * (float) (Math.PI * 2) / lados;
            float a1 = (i + 1) * (float) (Math.PI * 2) / lados;
            // The 3*angle term gives three bulges around the tube; amplitude grows from 4% to 9%
            // of the radius and speed from 2 to 6 as agitation goes 0 to 1.
            float r0 = RADIO * (1f + (0.04f + 0.05f * ag)
                    * Mth.sin(a0 * 3f + t * (2f + 4f * ag)));
            float r1 = RADIO * (1f + (0.04f + 0.05f * ag)
                    * Mth.sin(a1 * 3f + t * (2f + 4f * ag)));
            // Cara delantera (Z0) y trasera (Z1) del lado.
            Vector3f f0 = p(m, Mth.cos(a0) * r0, CY + Mth.sin(a0) * r0, Z0);
            Vector3f f1 = p(m, Mth.cos(a1) * r1, CY + Mth.sin(a1) * r1, Z0);
            Vector3f t0 = p(m, Mth.cos(a0) * r0, CY + Mth.sin(a0) * r0, Z1);
            Vector3f t1 = p(m, Mth.cos(a1) * r1, CY + Mth.sin(a1) * r1, Z1);

            // Colour mix runs from 0.25 to 0.75 with the sine of the angle, so the top of the tube
            // is more orange than the bottom.
            float luz0 = 0.5f + 0.25f * Mth.sin(a0);
            float luz1 = 0.5f + 0.25f * Mth.sin(a1);
            float alfa = 0.55f + 0.2f * ag;
            // Four vertices per side make one quad; order f0, f1, t1, t0 keeps the winding
            // consistent.
            vertice(vc, f0, ROJO, NARANJA, luz0, alfa);
            vertice(vc, f1, ROJO, NARANJA, luz1, alfa);
            vertice(vc, t1, ROJO, NARANJA, luz1, alfa);
            vertice(vc, t0, ROJO, NARANJA, luz0, alfa);
        }
    }

    private static void vertice(VertexConsumer vc, Vector3f p, float[] a, float[] b, float t, float alfa) {
        vc.addVertex(p.x, p.y, p.z).setColor(
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t, alfa);
    }

    // ── luz ─────────────────────────────────────────────────────────────────────────

    /** Todo el brillo interior de la cápsula, orientado hacia la cámara con {@code izq} y {@code arriba}. */
    static void luz(VertexConsumer vc, CanonBE c, Vector3f izq, Vector3f arriba) {
        Matrix4f m = c.visual.capsula;
        float t = c.visual.tiempo;
        float ag = agitacion(c);
        float fuerza = 0.55f + 0.45f * ag;
        // Scaled by the shared startup factor so all glow fades in together.
        fuerza *= LucesCanon.encendidoRodaje;
        // Durante el disparo la fuerza palpita con ruido suavizado.
        boolean rayo = c.estado() == EstadoCanon.DISPARANDO && c.visual.intensidad > 0.3f;
        if (rayo) {
            float fase = t * 8f;
            float ff = fase - (float) Math.floor(fase);
            // Blends between hashes of consecutive integer steps, giving smooth noise at 8 steps
            // per time unit; fuerza varies only between 0.9 and 1.0 of its value.
            float u = ff * ff * (3f - 2f * ff); // smoothstep
            fuerza *= 0.9f + 0.1f * Mth.lerp(u, Trazo.hash((int) Math.floor(fase)),
                    Trazo.hash((int) Math.floor(fase) + 1));
        }

        int tramos = 24;

        // ── resplandor de fondo: tres discos a lo largo del eje ─────────────────────
        for (int k = 0; k < 3; k++) {
            float z = Z0 + (Z1 - Z0) * (k + 0.5f) / 3f;
            // Model units are divided by 16 to go from pixels to block units, as with the other
            // widths and radii.
            float radio = (5.0f + 1.5f * ag) / 16f;
            Luz.disco(vc, p(m, 0, CY, z), izq, arriba, radio,
                    NARANJA[0], NARANJA[1], NARANJA[2], 0.22f * fuerza);
        }

        // ── plasma central: una línea ondulante en dos capas ────────────────────────
        Vector3f[] q = new Vector3f[tramos + 1];
        float[] ancho = new float[tramos + 1];
        float[] alfa  = new float[tramos + 1];
        // Capa 0: ancha y tenue en ámbar; capa 1: fina y brillante en blanco.
        for (int capa = 0; capa < 2; capa++) {
            for (int i = 0; i <= tramos; i++) {
                // Spans 31.1 to 48.9, just inside Z0 and Z1.
                float z = 31.1f + 17.8f * i / tramos;
                float rot = 1.5f + 4.0f * ag;
                float dx = 0.7f * Trazo.ruido(z * 0.25f + t * rot);
                float dy = 0.7f * Trazo.ruido(z * 0.25f + t * rot + 9f);
                q[i] = p(m, dx, CY + dy, z);
                ancho[i] = (capa == 0 ? 1.4f : 0.35f) * (1f + 0.25f * Mth.sin(z * 0.6f - t * 8f))
                        / 16f;
                // Alpha ramps in over the first and last three points, starting at 0.3, so the
                // ends fade instead of cutting off.
                alfa[i] = (capa == 0 ? 0.45f : 1.0f) * fuerza * Math.min(1f, Math.min(i, tramos - i) / 3f + 0.3f);
            }
            float[] col = capa == 0 ? AMBAR : BLANCO;
            Trazo.linea(vc, q, ancho, alfa, col[0], col[1], col[2], null);
        }

        // ── tres espiras que giran alrededor del eje ────────────────────────────────
        float vel = 1.2f + 6.0f * ag;
        for (int h = 0; h < 3; h++) {
            for (int i = 0; i <= tramos; i++) {
                // Spans 30.9 to 49.1; the literal 24 matches tramos.
                float z = 30.9f + 18.2f * i / 24;
                float fase = h * (float) (Math.PI * 2) / 3f + z * 0.55f + t * vel;
                float radio = 3.4f + 1.2f * Mth.sin(z * 0.3f + h * 2 + t);
                q[i] = p(m, Mth.cos(fase) * radio, CY + Mth.sin(fase) * radio, z);
                ancho[i] = 0.55f / 16f;
                // Grumos de brillo que recorren la espira.
                float grumo = 0.5f + 0.5f * Mth.sin(z * 0.8f + t * vel * 2.5f + h);
                alfa[i] = (0.35f + 0.55f * grumo * grumo) * fuerza
                        * Math.min(1f, Math.min(i, tramos - i) / 2f);
            }
            Trazo.linea(vc, q, ancho, alfa, AMBAR[0], AMBAR[1], AMBAR[2], null);
        }

        // ── arcos quebrados del eje a los barrotes ──────────────────────────────────
        int arcos = 1 + Math.round(4.0f * ag) + (rayo ? 2 : 0);
        // La semilla cambia con el tiempo y fija la forma de cada arco mientras dura.
        int semilla = (int) (t * (6f + 10f * ag));
        int puntos = 7;
        // Size 8 holds puntos+1 points; changing puntos needs these resized.
        Vector3f[] a = new Vector3f[8];
        float[] an = new float[8];
        float[] al = new float[8];
        for (int k = 0; k < arcos; k++) {
            // Distinct seeds per arc and per time step; each point uses s+10+i.
            int s = semilla * 97 + k * 31;
            float z = 32.5f + 15.0f * Trazo.hash(s);
            // Ángulo centrado en uno de los 8 barrotes.
            float barrote = (Mth.floor(Trazo.hash(s + 1) * 8f) + 0.5f) / 8f
                    * (float) (Math.PI * 2);
            for (int i = 0; i <= puntos; i++) {
                // Los extremos quedan fijos; los puntos intermedios se desvían al azar.
                float r = BARROTES * (i / (float) puntos);
                // Offset in -0.8..0.8, used both as a small angle shift and as a shift along z.
                float balotazo = i == 0 || i == puntos ? 0 : (Trazo.hash(s + 10 + i) - 0.5f) * 1.6f;
                float ang = barrote + balotazo * 0.25f;
                a[i] = p(m, Mth.cos(ang) * r, CY + Mth.sin(ang) * r, z + balotazo);
                an[i] = 0.18f / 16f;
                al[i] = (0.6f + 0.4f * ag) * Math.min(1f, fuerza * 1.2f);
            }
            // Núcleo blanco fino y halo naranja más ancho y tenue.
            Trazo.linea(vc, a, an, al, BLANCO[0], BLANCO[1], BLANCO[2], null);
            for (int i = 0; i <= puntos; i++) {
                an[i] = 0.7f / 16f;
                // Applied after the white core was drawn, so the halo reuses the same points at
                // 35% alpha.
                al[i] *= 0.35f;
            }
            Trazo.linea(vc, a, an, al, NARANJA[0], NARANJA[1], NARANJA[2], null);
            // Chispa en el punto donde el arco toca el barrote.
            Luz.disco(vc, a[puntos], izq, arriba, 0.9f / 16f, AMBAR[0], AMBAR[1], AMBAR[2],
                    0.8f * fuerza);
        }

        // ── partículas que recorren el tubo de Z1 a Z0 ──────────────────────────────
        for (int k = 0; k < 18; k++) {
            // Each particle cycles 0..1 along the tube from its own hash offset, faster with
            // agitation.
            float f = Luz.frac(Trazo.hash(k + 40) + t * (0.08f + 0.25f * ag));
            float ang = Trazo.hash(k + 41) * (float) (Math.PI * 2) + t * 0.5f;
            float r = 1f + 4f * Trazo.hash(k + 42);
            float z = Z1 - (Z1 - Z0) * f;
            Luz.disco(vc, p(m, Mth.cos(ang) * r, CY + Mth.sin(ang) * r, z),
                    izq, arriba, (0.25f + 0.25f * Trazo.hash(k + 43)) / 16f,
                    BLANCO[0], BLANCO[1], BLANCO[2], 0.8f * fuerza * Mth.sin(f * (float) Math.PI));
        }

        // ── pulso en el fondo del tubo, al ritmo de la agitación ────────────────────
        float late = 0.5f + 0.5f * Mth.sin(t * (2f + 10f * ag));
        // Placed at z 30.2, just in front of Z0.
        Luz.disco(vc, p(m, 0, CY, 30.2f), izq, arriba, (3.0f + 2.0f * ag) / 16f,
                NARANJA[0], NARANJA[1], NARANJA[2], (0.25f + 0.35f * late) * fuerza);
    }
}
