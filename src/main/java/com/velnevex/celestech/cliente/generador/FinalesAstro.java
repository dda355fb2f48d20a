/*
 * Draws the end-of-life effect of each star type in `TipoAstro`. `dibujar` turns the elapsed
 * seconds into progress `x` from 0 to 1 and picks a per-type recipe of discs, rings, jets and
 * lightning from `Luz`. The easing helpers `suave` and `sale` shape how sizes grow and alphas
 * fade. The local helpers `anillo` and `chorro` build closed rings and fading jets on top of
 * `Luz.trazo` and `Luz.cinta`. Every method is static; besides the three constant axis vectors, no
 * state is shared between calls, and lightning randomness comes only from `semilla` and the time.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.DanzaAstro;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Luz;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Vector3f;

/**
 * Los finales de vida de cada astro, dibujados con las piezas de luz de {@link Luz}
 * (discos, trazos, cintas y relámpagos). La duración de cada final viene de
 * {@link DanzaAstro#duracionFinal}; fuera de esa ventana no se dibuja nada.
 */
public final class FinalesAstro {

    /**
     * Only static helpers live here, so instances are not allowed.
     */
    private FinalesAstro() {}

    /**
     * These vectors are shared and mutable; the shown code only reads them or copies them before
     * `mul`/`add`, and mutating one would change every later call.
     */
    private static final Vector3f ARRIBA = new Vector3f(0, 1, 0);
    /**
     * `EJE_X` and `EJE_Z` span the world horizontal plane, so rings built on them lie flat
     * whatever the camera vectors `izq`/`arriba` are.
     */
    private static final Vector3f EJE_X = new Vector3f(1, 0, 0);
    private static final Vector3f EJE_Z = new Vector3f(0, 0, 1);

    /**
     * Smoothstep: the input is clamped to 0..1, then 3x²−2x³, flat at both ends; x=0.5 gives
     * 0.25·2 = 0.5. The clamp lets callers pass ramps such as (x−0.4)/0.6 that go negative early
     * on.
     */
    private static float suave(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * Ease-out cubic, 1−(1−x)³: fast at first, then settling; x=0.5 gives 0.875. Because of the
     * clamp, `sale(x/0.3)` stays at 1 once x passes 0.3.
     */
    private static float sale(float x) {
        x = Math.max(0, Math.min(1, x));
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    private static float vida(float x, float a) {
        if (x < 0 || x > 1) return 0;
        return x < a ? x / a : (float) Math.pow(1 - (x - a) / (1 - a), 1.3);
    }

    /**
     * @param seg segundos transcurridos dentro del final; fuera de su duración no se
     *            dibuja nada.
     */
    public static void dibujar(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
                               TipoAstro a, float seg, float ra, float rmax, long semilla) {
        float dur = DanzaAstro.duracionFinal(a);
        // Outside the window nothing is drawn, so every recipe below can assume x is within 0..1.
        if (seg < 0 || seg > dur) return;
        // Normalised progress; for example seg=1.5 with dur=3 gives x=0.5.
        float x = seg / dur;

        switch (a) {
            // ---------------- ESTRELLAS --------------------------------------
            case ENANA_AMARILLA, ENANA_NARANJA -> {
                boolean sol = a == TipoAstro.ENANA_AMARILLA;
                float rFin = rmax * (sol ? 0.9f : 0.75f); // la naranja llega menos lejos
                // The radius eases from `ra` at the start to `rFin` at the end.
                float R = ra + (rFin - ra) * sale(x);     // engorda
                // Ramps linearly over the first sixth, then decays as (1−x)^0.7. At x=0.1: min(1,
                // 0.6)·0.9^0.7 ≈ 0.56. At x=1 it is 0, so the rings vanish at the end.
                float hombros = (float) Math.pow(1 - x, 0.7) * Math.min(1, x * 6);
                anillo(vc, c, izq, arriba, R, R * 0.18f, sol ? 0.35f : 0.5f, 0.9f,
                        sol ? 0.8f : 0.7f, 0.55f * hombros);
                anillo(vc, c, izq, arriba, R * 1.08f, R * 0.08f, 1f, 0.4f, 0.3f, 0.4f * hombros);
                Luz.disco(vc, c, izq, arriba, R, 0.3f, 0.8f, 0.75f, 0.12f * hombros);
                Luz.disco(vc, c, izq, arriba, ra * 0.35f, 0.85f, 0.9f, 1f, 0.9f * (1 - x)); // núcleo que se apaga
            }
            case ENANA_ROJA -> {
                // se encoge y el color vira hacia el azul mientras se apaga
                float arruga = suave(x / 0.4f);
                float s = (1 - x);
                float o = 1 - suave((x - 0.4f) / 0.6f);
                // The radius is ra·(0.15 + 1.3(1−x)): 1.45·ra at the start and 0.15·ra at the end.
                Luz.disco(vc, c, izq, arriba, ra * (0.15f + 1.3f * s), 1f - 0.25f * arruga,
                        0.35f + 0.5f * arruga, 0.25f + 0.75f * arruga, 0.7f * o);
                Luz.disco(vc, c, izq, arriba, ra * 0.3f, 1f, 1f, 1f, 0.9f * s);
            }
            case ENANA_MARRON -> {
                // se enfría y apaga rápido
                float o = (float) Math.pow(1 - x, 1.5);
                Luz.disco(vc, c, izq, arriba, ra * (1.6f - 0.6f * x), 0.45f, 0.15f, 0.07f, 0.5f * o);
                Luz.disco(vc, c, izq, arriba, ra * 0.7f * (1 - x), 0.9f, 0.35f, 0.15f, 0.6f * o * o);
            }
            case ESTRELLA_FULGURANTE -> {
                if (x < 0.3f) { // destello inicial
                    Luz.disco(vc, c, izq, arriba, ra * 2.5f, 1f, 0.65f, 0.35f, 0.6f * (1 - x / 0.3f));
                }
                // tres relámpagos que salen del centro y se desvanecen
                if (x < 0.65f) {
                    // The seed changes every 1/12 s of `seg`, so the bolt shapes stay fixed
                    // between those steps and repeat for the same `semilla`.
                    Random r = new Random(semilla + (long) (seg * 12));
                    float o = 0.85f * (1 - x / 0.65f);
                    for (int i = 0; i < 3; i++) {
                        // There are three fixed, progressively tilted directions. `dir` is fresh
                        // on each pass, so the `mul` below cannot leak between bolts.
                        Vector3f dir = new Vector3f(1f, 0.25f + 0.25f * i, -0.3f + 0.3f * i).normalize();
                        // The bolt lengths are rmax·0.45, 0.65 and 0.85, reaching full length at
                        // x=0.3.
                        Vector3f to = new Vector3f(c).add(dir.mul(rmax * (0.45f + 0.2f * i) * sale(x / 0.3f)));
                        Luz.relampago(vc, c, to, r, 8, 0.35f, ra * 0.12f, 1f, 0.7f, 0.4f, o);
                    }
                }
            }
            case GIGANTE_ROJA -> {
                // lóbulos arriba y abajo más un anillo ecuatorial
                float L = ra + (rmax * 0.9f - ra) * sale(x);
                float f = (float) Math.pow(1 - x, 0.8) * Math.min(1, x * 5);
                // Three lobes sit at L/3, 2L/3 and L along world y, mirrored below with a pinker
                // colour; the middle lobe (k=2) is the widest at 0.36·L.
                for (int k = 1; k <= 3; k++) {
                    float d = L * k / 3f;
                    float rad = L * (k == 2 ? 0.36f : 0.28f);
                    Luz.disco(vc, new Vector3f(c).add(0, d, 0), izq, arriba, rad, 0.45f, 0.75f, 1f, 0.3f * f);
                    Luz.disco(vc, new Vector3f(c).add(0, -d, 0), izq, arriba, rad, 0.85f, 0.45f, 1f, 0.3f * f);
                }
                anillo(vc, c, EJE_X, EJE_Z, L * 0.55f, L * 0.08f, 1f, 0.35f, 0.22f, 0.5f * f);
                Luz.disco(vc, c, izq, arriba, ra * 0.35f, 0.85f, 0.9f, 1f, 0.9f * (1 - x));
            }
            case ESTRELLA_AZUL -> {
                if (x < 0.25f) { // flash intenso que cae
                    Luz.disco(vc, c, izq, arriba, ra * 4f, 0.75f, 0.88f, 1f, 0.9f * (1 - x / 0.25f));
                    Luz.disco(vc, c, izq, arriba, ra * 1.5f, 1f, 1f, 1f, 0.95f * (1 - x / 0.25f));
                }
                // The ring reaches 0.95·rmax at x=0.6 and then holds that size while fading with
                // 1−x.
                float R = rmax * 0.95f * sale(x / 0.6f); // onda expansiva
                anillo(vc, c, izq, arriba, R, R * 0.1f, 0.4f, 0.7f, 1f, 0.7f * (1 - x));
                anillo(vc, c, izq, arriba, R * 0.7f, R * 0.08f, 0.6f, 0.8f, 1f, 0.4f * (1 - x));
            }
            case SUPERGIGANTE_ROJA -> {
                if (x < 0.08f) { // la supernova
                    Luz.disco(vc, c, izq, arriba, ra * 3f, 0.85f, 0.92f, 1f, 0.9f * (1 - x / 0.08f));
                }
                // The envelope reaches 0.8·rmax at x=0.8. The `x*12` factor below fades it in over
                // the first twelfth, while the flash dies out.
                float Rf = ra + (rmax * 0.8f - ra) * sale(x / 0.8f); // la envoltura se expande
                float o = 0.45f * (float) Math.pow(1 - x, 1.2) * Math.min(1, x * 12);
                Luz.disco(vc, c, izq, arriba, Rf, 1f, 0.45f, 0.15f, o);
                Luz.disco(vc, c, izq, arriba, Rf * 0.5f, 1f, 0.75f, 0.35f,
                        0.5f * (float) Math.pow(1 - x, 1.5) * Math.min(1, x * 12));
                anillo(vc, c, izq, arriba, Rf * 1.1f, Rf * 0.06f, 1f, 0.3f, 0.15f, 0.35f * (1 - x));
            }
            case HIPERGIGANTE -> {
                if (x < 0.6f) { // chorros polares
                    // The jets reach full length by x=0.15 and dim to 0 at x=0.6.
                    float largo = rmax * 1.2f * Math.min(1, x / 0.15f);
                    float brilla = 0.9f * (1 - x / 0.6f);
                    chorro(vc, c, ARRIBA, largo, ra * 0.25f, 0.85f, 0.8f, 1f, brilla);
                    chorro(vc, c, new Vector3f(0, -1, 0), largo, ra * 0.25f, 0.85f, 0.8f, 1f, brilla);
                }
                if (x < 0.2f) { // destello inicial
                    Luz.disco(vc, c, izq, arriba, ra * 4f, 1f, 1f, 1f, 0.9f * (1 - x / 0.2f));
                }
                // The ring reaches `rmax` at x=0.7.
                float R = rmax * sale(x / 0.7f);
                anillo(vc, c, izq, arriba, R, R * 0.14f, 0.5f, 0.8f, 1f, 0.6f * (1 - x));
            }
            case VARIABLE_CEFEIDA -> {
                // These pulses are timed in seconds, not by `x`: each lasts 1.8 s, starting at 0,
                // 0.9 and 1.8 s, so two can overlap. At seg=1.0, the first pulse has k≈0.56, the
                // second k≈0.06 with its flash on, and the third is skipped. Pulses beyond `dur`
                // are cut by the guard at the top.
                for (float t0 : new float[]{0f, 0.9f, 1.8f}) { // tres pulsos
                    float k = (seg - t0) / 1.8f;
                    if (k < 0 || k > 1) continue;
                    float R = ra + rmax * 0.85f * sale(k);
                    anillo(vc, c, izq, arriba, R, R * 0.12f, 1f, 0.88f, 0.5f, 0.6f * (1 - k));
                    if (k < 0.17f) {
                        Luz.disco(vc, c, izq, arriba, ra * 1.8f, 1f, 0.88f, 0.5f, 0.5f * (1 - k / 0.17f));
                    }
                }
                Luz.disco(vc, c, izq, arriba, ra * 0.5f, 1f, 0.9f, 0.7f, 0.6f * (1 - x));
            }
            case ENANA_BLANCA -> {
                // Rises over the first 5%, then falls as (1−(x−0.05)/0.5)² to 0 at x=0.55; x=0.3
                // gives 0.25. Both discs scale with `rmax`, not `ra`.
                float o = x < 0.05f ? x / 0.05f : x < 0.55f
                        ? (float) Math.pow(1 - (x - 0.05f) / 0.5f, 2) : 0f;
                Luz.disco(vc, c, izq, arriba, rmax * 1.1f, 1f, 1f, 1f, 0.95f * o);
                Luz.disco(vc, c, izq, arriba, rmax * 0.5f, 1f, 1f, 0.9f, 0.9f * o);
                if (x < 0.6f) { // la onda que se expande hacia afuera
                    // Reaches `rmax` at x=0.45 and fades out by x=0.6.
                    float R = rmax * sale(x / 0.45f);
                    anillo(vc, c, izq, arriba, R, R * 0.12f, 1f, 0.95f, 0.7f, 0.8f * (1 - x / 0.6f));
                }
            }
            case PULSAR -> {
                // The flash runs for x in 0.3..0.4. The equatorial wave below runs for 0.3..0.8
                // and keeps a fixed thickness of ra·0.08 as it grows.
                float k = (x - 0.3f) / 0.1f;
                if (k >= 0 && k <= 1) Luz.disco(vc, c, izq, arriba, ra * 1.5f, 0.8f, 0.95f, 1f, 0.95f * (1 - k));
                float e = (x - 0.3f) / 0.5f; // onda ecuatorial
                if (e >= 0 && e <= 1) {
                    float R = rmax * 0.9f * sale(e);
                    anillo(vc, c, EJE_X, EJE_Z, R, ra * 0.08f, 0.72f, 0.95f, 1f, 0.6f * (1 - e));
                }
            }
            case MAGNETAR -> {
                if (x < 0.06f) { // flash inicial
                    Luz.disco(vc, c, izq, arriba, rmax * 0.9f, 0.95f, 0.85f, 1f, 0.95f * (1 - x / 0.06f));
                }
                // cos(2π·3·seg) gives three beats per second. Clamping at 0 and raising to the 8th
                // power turns them into short spikes, which are scaled down by 1−x.
                float pulso = (float) Math.pow(Math.max(0, Math.cos(seg * Math.PI * 2 * 3)), 8) * (1 - x);
                Luz.disco(vc, c, izq, arriba, ra * 2.5f, 0.82f, 0.55f, 1f, 0.5f * pulso); // bulbo violeta
                // Bolts appear only near a beat peak. Their seed changes every 0.1 s.
                if (pulso > 0.05f) { // en cada latido, un puñado de relámpagos
                    Random r = new Random(semilla + (long) (seg * 10));
                    for (int i = 0; i < 4; i++) {
                        // There are four directions 90° apart, turned by 0.4 rad, with y stepping
                        // from 0.5 down to −0.49.
                        float ang = (float) (i * Math.PI / 2 + 0.4);
                        Vector3f dir = new Vector3f((float) Math.cos(ang), 0.5f - 0.33f * i,
                                (float) Math.sin(ang)).normalize();
                        Vector3f to = new Vector3f(c).add(dir.mul(rmax * 0.6f));
                        Luz.relampago(vc, c, to, r, 7, 0.4f, ra * 0.1f, 0.82f, 0.55f, 1f, 0.8f * pulso);
                    }
                }
            }

            // ---------------- AGUJEROS ----------------------------------------
            case AGUJERO_NEGRO_ESTELAR, AGUJERO_NEGRO_SUPERMASIVO, CUASAR -> {
                // `disco` is true for the supermassive black hole and the quasar. `hambre` splits
                // the final into an accretion phase and a flash.
                boolean disco = a != TipoAstro.AGUJERO_NEGRO_ESTELAR;
                float hambre = disco ? 0.75f : 0.55f; // fracción del final antes del destello
                if (x < hambre) {
                    float k = x / hambre;
                    if (disco) {
                        // disco de acreción naranja que se expande y apaga. Cuásar: cian,
                        // y además chorros polares intermitentes.
                        float R = ra * 2f + (rmax - ra * 2f) * sale(k);
                        boolean cuasar = a == TipoAstro.CUASAR;
                        anillo(vc, c, EJE_X, EJE_Z, R, R * 0.12f,
                                cuasar ? 0.5f : 1f, cuasar ? 0.8f : 0.8f, cuasar ? 1f : 0.4f, 0.6f * (1 - k));
                        // sin(20·seg) > 0.3 switches the jets on and off, with a period of about
                        // 0.31 s.
                        if (cuasar && Math.sin(seg * 20) > 0.3) {
                            chorro(vc, c, ARRIBA, rmax * 1.1f, ra * 0.2f, 0.75f, 0.9f, 1f, 0.8f * (1 - k));
                            chorro(vc, c, new Vector3f(0, -1, 0), rmax * 1.1f, ra * 0.2f, 0.75f, 0.9f, 1f, 0.8f * (1 - k));
                        }
                    }
                    // Drawn for all three types: a ring shrinks from 3·ra to 0 while its alpha
                    // rises from 0 to 0.6.
                    anillo(vc, c, izq, arriba, ra * 3f * (1 - k), ra * 0.2f, 0.75f, 0.6f, 1f, 0.6f * k);
                } else { // destello final que se expande y se apaga
                    // `e` runs from 0 to 1 over the rest of the final. For the stellar hole at
                    // x=0.775: e=0.5, radius 3·ra, alpha 0.95·0.25 ≈ 0.24.
                    float e = (x - hambre) / (1 - hambre);
                    Luz.disco(vc, c, izq, arriba, ra * (0.5f + 5f * e), 0.9f, 0.95f, 1f, 0.95f * (1 - e) * (1 - e));
                    Luz.disco(vc, c, izq, arriba, ra * 0.6f, 1f, 1f, 1f, 0.95f * (1 - e));
                }
            }
            // Types without a recipe draw nothing.
            default -> {}
        }
    }

    /** Anillo cerrado dibujado como un trazo en el plano de {@code u} y {@code w}. */
    private static void anillo(VertexConsumer vc, Vector3f c, Vector3f u, Vector3f w,
                               float radio, float ancho, float r, float g, float b, float a) {
        // Nearly invisible or zero-radius rings are skipped before any points are built.
        if (a <= 0.005f || radio <= 0) return;
        List<Vector3f> puntos = new ArrayList<>();
        int n = 48;
        // The loop is inclusive, giving 49 points with the last equal to the first, which closes
        // the ring. Each point is c + radio·(u·cos + w·sin). The shape is a circle only if u and w
        // are unit length and perpendicular, as `EJE_X` and `EJE_Z` are.
        for (int i = 0; i <= n; i++) {
            float ang = (float) (i * Math.PI * 2 / n);
            float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            puntos.add(new Vector3f(c)
                    .add(u.x * cs * radio + w.x * sn * radio, u.y * cs * radio + w.y * sn * radio,
                            u.z * cs * radio + w.z * sn * radio));
        }
        // The width is floored at 0.01, so rings whose thickness scales to 0 at the start still
        // get a visible stroke.
        Luz.trazo(vc, puntos, Math.max(0.01f, ancho), r, g, b, a);
    }

    /** Chorro: cinta que se desvanece a lo largo, con un corazón blanco más estrecho. */
    private static void chorro(VertexConsumer vc, Vector3f c, Vector3f dir, float largo,
                               float ancho, float r, float g, float b, float a) {
        if (a <= 0.005f || largo <= 0) return;
        // The jet is built as 8 segments whose alpha falls linearly from `a` at the base to 0 at
        // the tip; with a=0.8, the first segment goes from 0.8 to 0.7.
        int tramos = 8;
        for (int i = 0; i < tramos; i++) {
            float s0 = largo * i / tramos, s1 = largo * (i + 1) / tramos;
            // `dir` is copied before `mul`, so the caller's vector (for example `ARRIBA`) is left
            // unchanged.
            Vector3f p0 = new Vector3f(dir).mul(s0).add(c);
            Vector3f p1 = new Vector3f(dir).mul(s1).add(c);
            Vector3f l0 = Luz.lado(dir, p0).mul(ancho), l1 = Luz.lado(dir, p1).mul(ancho);
            float e0 = a * (1 - (float) i / tramos), e1 = a * (1 - (float) (i + 1) / tramos);
            Luz.cinta(vc, p0, p1, l0, l1, r, g, b, e0, e1);                    // el chorro
            // A white core at 30% of the width, sharing the same alpha ramp, is drawn over the
            // coloured ribbon.
            Luz.cinta(vc, p0, p1, new Vector3f(l0).mul(0.3f), new Vector3f(l1).mul(0.3f),
                    1f, 1f, 1f, e0, e1);                                        // corazón blanco
        }
    }
}
