package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Trazos de luz: cintas con perfil suave, grosor mínimo visible según la distancia y atenuación
 * a lo lejos.
 */
public final class Trazo {
    private Trazo() {}

    /** Constante de la parametrización u = d / (K + d). */
    public static final float K = 24f;

    public static final float U_MAX = 0.9995f;
    public static final float ANCHO_MIN = 0.006f;
    public static final float LEJANIA_DESDE = 70f, LEJANIA_FIN = 1500f;
    private static final float BRILLO_FINAL = 0.18f;
    private static final float ANCHO_FINAL = 0.3f;

    /* Transición suave (smoothstep) de 0 a 1 entre LEJANIA_DESDE y LEJANIA_FIN. */
    private static float lejos(float s) {
        // Clamped to [0, 1], so the brightness and thinning factors stay constant below 70 and
        // beyond 1500.
        float j = Mth.clamp((s - LEJANIA_DESDE) / (LEJANIA_FIN - LEJANIA_DESDE), 0f, 1f);
        return j * j * (3f - 2f * j);
    }

    /** Brillo por distancia: 1.0 de cerca, BRILLO_FINAL a partir de LEJANIA_FIN. */
    public static float lejania(float s) {
        return 1f - (1f - BRILLO_FINAL) * lejos(s);
    }

    /** Factor de grosor por distancia: 1.0 de cerca, 0.3 a partir de LEJANIA_FIN. */
    public static float afinado(float s) {
        // At distance 1500 or more the factor is 1 − 0.7 = 0.3, which matches ANCHO_FINAL.
        return 1f - 0.7f * lejos(s);
    }

    /** Distancia que corresponde a un valor u (inversa de u = d / (K + d)). */
    public static float distancia(float u) {
        // Finite only for u < 1; for example u = 0.5 gives 24, and U_MAX bounds u so the distance
        // stays finite.
        return K * u / (1f - u);
    }

    public static float u(int i, int n, float uFin) {
        return uFin * i / n;
    }

    /**
     * Si el lado es más estrecho que el mínimo visible a esa distancia, lo ensancha hasta el mínimo
     * y devuelve la proporción original para atenuar el brillo; si no, devuelve 1. Modifica lado.
     */
    public static float visible(Vector3f p, Vector3f lado) {
        return visible(p, lado, 1f);
    }

    public static float visible(Vector3f p, Vector3f lado, float factor) {
        // The minimum width grows with distance: at 100 blocks and factor 1 it is 100 × 0.006 =
        // 0.6.
        float l = lado.length(), min = p.length() * ANCHO_MIN * factor;
        // Lines already wide enough keep their width; near-zero sides are also left untouched,
        // because scaling them would divide by almost zero.
        if (l >= min || l < 1e-6f) return 1f;
        lado.mul(min / l);
        // The brightness is scaled by the width ratio, so a line widened from 0.001 to 0.004 is
        // drawn at 0.25 brightness.
        return l / min;
    }

    /**
     * Radio mínimo visible para trazos radiales: devuelve el radio a usar y deja en brillo[0] el
     * factor de atenuación.
     */
    public static float radioVisible(Vector3f p, float radio, float[] brillo) {
        float min = p.length() * ANCHO_MIN * 1.5f;
        if (radio >= min) { brillo[0] = 1f; return radio; }
        // The exponent 1.5 dims thin radial lines more than the linear ratio would: a radius ratio
        // of 0.25 gives about 0.125.
        brillo[0] = (float) Math.pow(radio / min, 1.5);
        return min;
    }

    private static final float[] PERFIL_X = {0f, 0.3f, 0.6f, 1f};   // posiciones relativas a lo ancho
    private static final float[] PERFIL_A = {1f, 0.7f, 0.24f, 0f};  // alfa en cada posición

    /**
     * Segmento de cinta entre p0 y p1 con el perfil de alfa PERFIL_A a ambos lados del centro,
     * atenuado por Luz.cerca en cada extremo.
     */
    public static void cintaSuave(VertexConsumer vc, Vector3f p0, Vector3f p1, Vector3f lado0, Vector3f lado1,
                                  float r, float g, float b, float a0, float a1) {
        a0 *= Luz.cerca(p0); a1 *= Luz.cerca(p1);
        // Segments whose ends are both practically transparent are skipped.
        if (a0 <= 0.002f && a1 <= 0.002f) return;
        for (int lado = -1; lado <= 1; lado += 2) {
            // Each side has three bands (0–0.3, 0.3–0.6, 0.6–1), which gives 6 quads per segment
            // with alpha falling from center to edge.
            for (int k = 0; k + 1 < PERFIL_X.length; k++) {
                float x0 = PERFIL_X[k] * lado, x1 = PERFIL_X[k + 1] * lado;
                vc.addVertex(p0.x + lado0.x * x0, p0.y + lado0.y * x0, p0.z + lado0.z * x0).setColor(r, g, b, a0 * PERFIL_A[k]);
                vc.addVertex(p0.x + lado0.x * x1, p0.y + lado0.y * x1, p0.z + lado0.z * x1).setColor(r, g, b, a0 * PERFIL_A[k + 1]);
                vc.addVertex(p1.x + lado1.x * x1, p1.y + lado1.y * x1, p1.z + lado1.z * x1).setColor(r, g, b, a1 * PERFIL_A[k + 1]);
                vc.addVertex(p1.x + lado1.x * x0, p1.y + lado1.y * x0, p1.z + lado1.z * x0).setColor(r, g, b, a1 * PERFIL_A[k]);
            }
        }
    }

    /** Línea de puntos p como cinta: lados perpendiculares a la tangente y a la vista, con grosor mínimo visible. */
    public static void linea(VertexConsumer vc, Vector3f[] p, float[] ancho, float[] brillo,
                             float r, float g, float b, Luz.Limites limites) {
        linea(vc, p, ancho, brillo, r, g, b, limites, null);
    }

    public static void linea(VertexConsumer vc, Vector3f[] p, float[] ancho, float[] brillo,
                             float r, float g, float b, Luz.Limites limites, float[] visMin) {
        int n = p.length;
        Vector3f[] lado = new Vector3f[n];
        Vector3f tan = new Vector3f();
        float[] vis = new float[n];
        for (int i = 0; i < n; i++) {
            // Central difference with the ends clamped, so the first and last points use one-sided
            // tangents; n must be at least 2 for a nonzero tangent.
            tan.set(p[Math.min(n - 1, i + 1)]).sub(p[Math.max(0, i - 1)]);
            lado[i] = Luz.lado(tan, p[i]).mul(ancho[i]);
            // mantiene el mismo sentido que el lado anterior para que la cinta no se retuerza
            if (i > 0 && lado[i].dot(lado[i - 1]) < 0f) lado[i].negate();
        }
        // Sides are computed for every point before any clamping or widening, so the orientation
        // check compares the original sides.
        for (int i = 0; i < n; i++) {
            if (limites != null) Luz.acercar(p[i], lado[i], limites);
            vis[i] = visible(p[i], lado[i], visMin == null ? 1f : visMin[i]);
        }
        for (int i = 0; i + 1 < n; i++) {
            if (brillo[i] <= 0.002f && brillo[i + 1] <= 0.002f) continue;
            cintaSuave(vc, p[i], p[i + 1], lado[i], lado[i + 1], r, g, b, brillo[i] * vis[i], brillo[i + 1] * vis[i + 1]);
        }
    }

    /** Base ortonormal {u, v} perpendicular a la dirección d. */
    public static Vector3f[] base(Vector3f d) {
        // The helper axis changes near vertical so the cross product does not degenerate; d is
        // taken to be a unit vector.
        Vector3f u = new Vector3f(d).cross(Math.abs(d.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        return new Vector3f[] { u, new Vector3f(d).cross(u).normalize() };
    }

    /** Arco de circunferencia de centro dado en el plano {u, v}, entre los ángulos a0 y a1, dibujado como línea. */
    public static void aro(VertexConsumer vc, Vector3f centro, Vector3f u, Vector3f v, float R, float ancho,
                           float a0, float a1, int N, float r, float g, float b, float br, Luz.Limites limites) {
        if (br <= 0.002f) return;
        // N segments need N + 1 points; N must be greater than 0.
        Vector3f[] p = new Vector3f[N + 1]; float[] anc = new float[N + 1], brl = new float[N + 1];
        for (int k = 0; k <= N; k++) {
            float ang = a0 + (a1 - a0) * k / N;
            p[k] = new Vector3f(centro).add(u.x * Mth.cos(ang) * R + v.x * Mth.sin(ang) * R,
                                      u.y * Mth.cos(ang) * R + v.y * Mth.sin(ang) * R,
                                      u.z * Mth.cos(ang) * R + v.z * Mth.sin(ang) * R);
            anc[k] = ancho; brl[k] = br;
        }
        linea(vc, p, anc, brl, r, g, b, limites);
    }

    /** Pseudoaleatorio en [0, 1) a partir de un entero. */
    public static float hash(int i) {
        // The fractional part keeps the result in [0, 1).
        float v = Mth.sin(i * 12.9898f) * 43758.5453f; return v - Mth.floor(v);
    }

    /** Ruido de valor 1D suave en [-1, 1]. */
    public static float ruido(float z) {
        // The smoothstep weight makes the slope zero at integer boundaries, so the noise is
        // continuous and has no corners.
        int celda = Mth.floor(z); float f = z - celda, smooth = f * f * (3 - 2 * f);
        return Mth.lerp(smooth, hash(celda) * 2 - 1, hash(celda + 1) * 2 - 1);
    }
}
