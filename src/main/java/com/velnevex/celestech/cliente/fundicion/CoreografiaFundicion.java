/*
 * Poses the foundry model procedurally on each call. posar turns game time into seconds elapsed in
 * the current phase. For each of the four crucibles it then drives an arm along a keyframe track,
 * and moves the hatch leaves, elevator, lid petals and latches. After that it sets the shared
 * casing, the rotation and each bearing's radius, and returns a Momento describing the frame.
 * Apart from the radii, every angle and offset depends only on phase, elapsed time and crucible
 * state. The per-foundry radius array in RADIOS is the only state carried between calls; it lets
 * the radius ease in while melting and return from its last value during unloading.
 */
package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.fundicion.FaseFundicion;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.fundicion.Planetario;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Coreografía de la Fundición Estelar.
 *
 * <p>Cada pose se calcula en código a partir de la fase, el tiempo transcurrido en ella y el
 * estado de cada crisol, y se escribe directamente sobre los huesos del modelo.
 */
public final class CoreografiaFundicion {

    // ── Geometría fija del modelo (px) ──────────────────────────────────────────────────

    private static final float SX = 74f, SY = 52f;
    /** Longitudes del brazo: hombro -> codo y codo -> muñeca. */
    private static final float L1 = 28f, L2 = 24f;
    /** Mitad de la altura de la pieza que lleva el brazo. */
    private static final float PIEZA = 4.3f;
    private static final float U_ESCOTILLA = 62f;
    /** Recorrido del elevador de la escotilla. */
    private static final float ELEVA = 2.2f;

    /**
     * Height where the piece rests on the raised hatch elevator, and the crucible mouth height;
     * both feed the arm targets solved below.
     */
    private static final float Y_ELEVADOR = 19.6f;
    private static final float Y_BOCA = 59.5f;
    /**
     * Rest pose as absolute angles in degrees [yaw, shoulder, elbow, wrist], written whenever a
     * crucible's arm is not on a track.
     */
    private static final float[] GUARDIA = {0f, -8f, 180f, 180f};

    /**
     * Arm poses for holding the piece above and inside the hatch and the crucible, solved once by
     * pose().
     */
    private static final float[] SOBRE_ESCOTILLA, EN_ESCOTILLA;
    private static final float[] SOBRE_CRISOL,    EN_CRISOL;
    static {
        // The crucible mouth sits at radius 46 at 25 degrees, so cu ≈ 41.7 and cz ≈ 19.4; measured
        // from SX, the arm yaws atan2(19.4, 32.3) ≈ 31 degrees and reaches about 37.7 px.
        float a = (float) Math.toRadians(25), cu = 46f * Mth.cos(a), cz = 46f * Mth.sin(a);
        float giro = (float) Math.toDegrees(Math.atan2(cz, SX - cu));
        float f = (float) Math.hypot(SX - cu, cz);
        SOBRE_ESCOTILLA = pose(0, 12, 26.6f);
        EN_ESCOTILLA    = pose(0, 12, Y_ELEVADOR);
        SOBRE_CRISOL    = pose(giro, f, Y_BOCA + 4.5f);
        EN_CRISOL       = pose(giro, f, Y_BOCA);
    }
    /** Giro de cada pétalo de la tapa, hacia su arista. */
    private static final float[][] PETALO = {
        {0, 0, -110}, {110, 0, 0}, {0, 0, 110}, {-110, 0, 0}};

    /** Radio de cada rodamiento, memoizado por fundición. */
    private static final Map<FundicionBE, float[]> RADIOS = new MapaDeMaquinas<>();
    /** Dónde está la pieza de cada crisol. */
    public static final int NINGUNO = 0, PLATAFORMA = 1, PINZA = 2, CAYENDO = 3;

    private static final float BRAZOS_SALEN = 2.6f, BRAZOS_LLEGAN = 4.3f;

    // ── Garras ──────────────────────────────────────────────────────────────────────────
    private static final float CERROJOS_DESDE = 0.3f, CERROJOS_HASTA = 0.5f;
    /**
     * Claw timings on the casing opening scale: claw k opens from GARRA_ABRE[k] and closes from
     * GARRA_CIERRA[k], each move lasting GARRA_DURA, and swings GARRA_GIRO[k] degrees when fully
     * open.
     */
    private static final float GARRA_DURA = 0.22f;
    private static final float[] GARRA_ABRE    = {0.46f, 0.38f, 0.30f};
    private static final float[] GARRA_CIERRA  = {1.48f, 2.08f, 2.74f};
    private static final float[] GARRA_GIRO = {50f, 50f, 62f};
    /** Despegue de la carcasa: altura y ventana. */
    private static final float DESPEGUE = 0.8f;
    /**
     * Window of apertura over which the casing lifts its first DESPEGUE px, before the section
     * travels start.
     */
    private static final float[] DESPEGA = {0.75f, 0.88f};
    /** Tramos de la carcasa: {desde, hasta, altura}. */
    static final float[][] TRAMOS = {{0.95f, 1.45f, 10.2f}, {1.52f, 2.05f, 11f}, {2.13f, 2.72f, 13f}};

    /** Golpes de la carcasa y sus garras. */
    public static final Golpe[] GOLPES = {
        new Golpe(CERROJOS_DESDE, CERROJOS_DESDE, 38.6f, 25.5f, false),
        new Golpe(GARRA_ABRE[2], GARRA_CIERRA[2] + GARRA_DURA, 70.4f, 31f, false),
        new Golpe(GARRA_ABRE[1], GARRA_CIERRA[1] + GARRA_DURA, 59.0f, 28f, false),
        new Golpe(GARRA_ABRE[0], GARRA_CIERRA[0] + GARRA_DURA, 48.0f, 26f, false),
        new Golpe(DESPEGA[0], DESPEGA[0], 38.2f, 25.5f, true),
        new Golpe(TRAMOS[0][1], TRAMOS[0][0], 48.0f, 26f, false),
        new Golpe(TRAMOS[1][1], TRAMOS[1][0], 59.0f, 28f, false),
        new Golpe(TRAMOS[2][1], TRAMOS[2][0], 70.4f, 31f, true)
    };
    /**
     * abre and cierra are apertura values taken from the timing tables: for a section, its end of
     * travel and its start, which is where tramo() begins its bounce when opening and when
     * closing; for a claw, the start of its opening and the end of its closing.
     */
    public record Golpe(float abre, float cierra, float y, float radio, boolean fuerte) {}
    /**
     * True for a crucible beyond the usable count, or one without a recipe while the phase is
     * working; such a crucible keeps its lid shut and latches down. Indexes outside 0..3 give
     * false.
     */
    public static boolean apagado(FundicionBE f, int i) {
        if (i < 0 || i > 3) return false;
        return i >= f.crisolesUsables() || (f.fase().trabajando() && f.crisol(i).receta == null);
    }

    /**
     * Result of one posar call: per-crucible piece location and melt state, plus the shared lid,
     * casing, rotation and flame values.
     */
    public static final class Momento {
        /** Dónde está la pieza de cada crisol (NINGUNO, PLATAFORMA, PINZA o CAYENDO). */
        public final int[] lugar = new int[4];
        /** Avance de la caída de la pieza (0..1) por crisol. */
        public final float[] caida = new float[4];
        /**
         * sale marks a crucible being unloaded; colada is true from t = 3 until its arm grabs the
         * piece.
         */
        public final boolean[] sale = new boolean[4], colada = new boolean[4];
        /** Brillo de la colada por crisol. */
        public final float[] calor = new float[4];
        /**
         * giro is the rotor angle in degrees; tapas is the lid opening, from 0 (closed) to 1.
         */
        public float giro, tapas;
        /** Encendido de las llamas (0..1). */
        public float ignicion;
        /**
         * Casing opening value from Planetario, fed to carcasa().
         */
        public float apertura;
        /**
         * Starts as the closed casing, so a Momento read before any posar call is still complete.
         */
        public CoreografiaFundicion.Carcasa carcasa = CoreografiaFundicion.carcasa(0f, false);
        public FaseFundicion fase = FaseFundicion.REPOSO;
        /**
         * Seconds elapsed in fase, partial tick included.
         */
        public float segundos;
    }

    private CoreografiaFundicion() {}

    /**
     * Writes the whole pose onto m's bones and returns what it wrote; bones missing from the model
     * are skipped silently.
     */
    public static Momento posar(FundicionBE f, GeoModel<FundicionBE> m, float partialTick) {
        Momento o = new Momento();
        // With no level the time counts as 0, and max(0, …) keeps t from going negative; phase
        // start 1000, now 1030 and partialTick 0.5 give 30.5 / 20 = 1.525 s.
        long ahora = f.getLevel() == null ? 0 : f.getLevel().getGameTime();
        float t = Math.max(0, (ahora - f.inicioFase() + partialTick) / 20f);
        FaseFundicion fase = f.fase();
        o.fase = fase;
        o.segundos = t;
        TipoAstro astro = f.astro();
        int usables = f.crisolesUsables();

        float tapas = 0;
        for (int i = 0; i < 4; i++) {
            float[] p = GUARDIA;
            float hojas = 0, elevador = 0, codea = 0;
            boolean activo = f.crisol(i).receta != null;
            if (fase == FaseFundicion.CARGA && activo) {
                // Each crucible starts a quarter second after the previous one, so crucible 2
                // starts its track at t = 1.5.
                float t0 = 1f + 0.25f * i;
                // The track reaches above the hatch by 0.6 s after t0, the piece by 0.9, back up
                // by 1.4, over the crucible by 2.1, inside it by 2.4, up by 2.85 and rest by 3.45.
                p = pista(t - t0, new float[] {0,.6f,.9f,1.4f,2.1f,2.4f,2.85f,3.45f}, GUARDIA,
                          SOBRE_ESCOTILLA, EN_ESCOTILLA, SOBRE_ESCOTILLA,
                          SOBRE_CRISOL, EN_CRISOL, SOBRE_CRISOL, GUARDIA);
                // Hatch leaves open together for all crucibles but close per crucible once its
                // piece has left; the elevator drops after the arm lifts the piece; the pincer
                // closes at the hatch (u 0.9–1.1) and opens in the crucible (u 2.4–2.6).
                hojas    = rampa(t, .2f, .9f) - rampa(t, t0 + 1.9f, t0 + 2.6f);
                elevador = rampa(t, .6f, 1.3f) - rampa(t, t0 + 1.5f, t0 + 2.1f);
                codea    = rampa(t - t0, .9f, 1.1f) - rampa(t - t0, 2.4f, 2.6f);
                float u = t - t0;
                // The piece rides the elevator until the grab at u = 1, stays in the pincer until
                // its release at 2.55, then falls for 0.35 s; crucible 2 at t = 4.2 has u = 2.7
                // and caida ≈ 0.43.
                if (t >= .6f && u < 1f) o.lugar[i] = PLATAFORMA;
                else if (u >= 1f && u < 2.55f) o.lugar[i] = PINZA;
                else if (u >= 2.55f && u < 2.9f) { o.lugar[i] = CAYENDO; o.caida[i] = (u - 2.55f) / .35f; }
            } else if (fase == FaseFundicion.DESCARGA && activo) {
                // Unloading starts at 3.8 s, after the lids open over 3–3.8 s, and runs the same
                // timing from crucible to hatch.
                float t0 = 3.8f + 0.25f * i;
                p = pista(t - t0, new float[] {0,.6f,.9f,1.4f,2.1f,2.4f,2.85f,3.45f}, GUARDIA,
                          SOBRE_CRISOL, EN_CRISOL, SOBRE_CRISOL,
                          SOBRE_ESCOTILLA, EN_ESCOTILLA, SOBRE_ESCOTILLA, GUARDIA);
                hojas    = rampa(t, 3.2f, 3.9f) - rampa(t, 8f, 8.7f);
                elevador = rampa(t, 3.6f, 4.3f) - rampa(t, 7.6f, 8.2f);
                codea    = rampa(t - t0, .9f, 1.1f) - rampa(t - t0, 2.4f, 2.6f);
                float u = t - t0;
                // After release the piece stays on the platform until the elevator is back down at
                // 8.2 s.
                if (u >= 1f && u < 2.55f) o.lugar[i] = PINZA;
                else if (u >= 2.55f && t < 8.2f) o.lugar[i] = PLATAFORMA;
                o.sale[i] = true;
                o.colada[i] = t >= 3f && t - t0 < 1f;
                // Glow falls linearly from 1 at t = 3 to 0.45 at the grab (t0 + 1); crucible 0 at
                // t = 3.9 gives 1 − 0.5·0.55 = 0.725.
                o.calor[i] = 1f - Mth.clamp((t - 3f) / (t0 + 1f - 3f), 0, 1) * .55f;
            }
            // pose() yields absolute angles while each joint bone is a child of the previous one,
            // so each joint gets the difference from its parent.
            rot(m, "robot_" + i, 0, p[0], 0);
            rot(m, "robot_" + i + "_hombro", 0, 0, p[1]);
            rot(m, "robot_" + i + "_codo", 0, 0, p[2] - p[1]);
            rot(m, "robot_" + i + "_muneca", 0, 0, p[3] - p[2]);
            pos(m, "robot_" + i + "_pinza_a", 0, 0,  .6f * codea);
            pos(m, "robot_" + i + "_pinza_b", 0, 0, -.6f * codea);
            pos(m, "escotilla_" + i + "_hoja_a", 0, 0, -5f * hojas);
            pos(m, "escotilla_" + i + "_hoja_b", 0, 0,  5f * hojas);
            pos(m, "escotilla_" + i + "_elevador", 0, ELEVA * elevador, 0);
        }

        // ── Compuertas de tapa ──────────────────────────────────────────────────────────
        switch (fase) {
            // Lids open during loading and shut during sealing; during unloading they open before
            // the arms arrive and shut after the last piece is out.
            case CARGA    -> tapas = rampa(t, 0.4f, 1.2f);
            case SELLADO  -> tapas = 1f - rampa(t, 0f, 0.6f);
            case DESCARGA -> tapas = rampa(t, 3f, 3.8f) - rampa(t, 7.7f, 8.3f);
            default       -> tapas = 0f;
        }
        o.tapas = tapas;
        o.apertura = Planetario.aperturaCarcasa(fase, t);
        // The casing bounce runs on the closing side only during unloading.
        CoreografiaFundicion.Carcasa cas = carcasa(o.apertura, fase == FaseFundicion.DESCARGA);
        o.carcasa = cas;
        for (int k = 0; k < 3; k++) pos(m, "carcasa_" + (k + 1), 0, cas.sube[k], 0);
        for (int k = 0; k < 4; k++) {
            // cierre_a slides 0.6 px as the casing latches retract; claws b, c and d swing by
            // their GARRA_GIRO angle scaled by how open each is.
            pos(m, "cierre_a_" + k, -.6f * cas.cerrojos, 0, 0);
            for (int j = 0; j < 3; j++) rot(m, "cierre_" + (char) ('b' + j) + "_" + k, 0, 0, GARRA_GIRO[j] * cas.garras[j]);
        }
        // Latches engage after sealing, stay engaged through alignment and melting, and release
        // just before the lids open in unloading.
        float cerrojos = fase == FaseFundicion.SELLADO    ? rampa(t, 0.6f, 0.9f)
                       : fase == FaseFundicion.DESCARGA    ? 1f - rampa(t, 2.6f, 2.9f)
                       : (fase == FaseFundicion.ALINEACION || fase == FaseFundicion.FUNDIENDO) ? 1f : 0f;
        for (int i = 0; i < 4; i++) {
            boolean apagado = apagado(f, i);
            // A switched-off crucible keeps its lid closed and latches engaged whatever the phase.
            float ti = apagado ? 0 : tapas, ci = apagado ? 1 : cerrojos;
            for (int k = 0; k < 4; k++) {
                float[] a = PETALO[k];
                rot(m, "crisol_" + i + "_petalo_" + k, a[0] * ti, a[1] * ti, a[2] * ti);
            }
            // Los cerrojos no giran: sólo bajan y suben los cuatro juntos.
            rot(m, "crisol_" + i + "_cerrojo_e", 0, 0, 0);
            rot(m, "crisol_" + i + "_cerrojo_o", 0, 0, 0);
            // Each latch sinks 1.2 px when released (ci = 0).
            pos(m, "crisol_" + i + "_cerrojo_e", 0, -1.2f * (1 - ci), 0);
            pos(m, "crisol_" + i + "_cerrojo_o", 0, -1.2f * (1 - ci), 0);
            pos(m, "crisol_" + i + "_cerrojo_s", 0, -1.2f * (1 - ci), 0);
            pos(m, "crisol_" + i + "_cerrojo_n", 0, -1.2f * (1 - ci), 0);
        }

        // ── Giro + rodamientos ──────────────────────────────────────────────────────────
        float giro = switch (fase) {
            case DESCARGA -> {
                float g0 = f.giroInicial();
                // Completa la vuelta hasta un múltiplo de 360, con al menos 40 grados de recorrido.
                float resto = (360f - g0 % 360f) % 360f;
                if (resto < 40f) resto += 360f;
                yield g0 + resto * suave(rampa(t, 1f, 2.5f) * 1f);
            }
            // Alignment eases through 45 degrees over the whole phase length, converted from ticks
            // to seconds.
            case ALINEACION -> 45f * suave(t / (FaseFundicion.ALINEACION.ticks() / 20f));
            // Melting spins at 24 degrees per second from giroInicial.
            case FUNDIENDO  -> f.giroInicial() + 24f * t;
            default         -> 0f;
        };
        o.giro = giro;

        // Every bearing starts at the rest radius 46 for a foundry seen for the first time.
        float[] radios = RADIOS.computeIfAbsent(f, k -> new float[] {46f, 46f, 46f, 46f});
        for (int i = 0; i < 4; i++) {
            FundicionBE.Crisol c = f.crisol(i);
            float objetivo = 46f;
            boolean activo = c.receta != null && i < usables && astro != null;
            if (activo) {
                // A finished crucible goes to radius 56; otherwise it goes to the visible orbit
                // Planetario gives for the astro.
                float orbita = c.listo ? 56f : Planetario.visible(astro, c.orbita);
                objetivo = switch (fase) {
                    // Eases from the stored radius back to 46; unloading never overwrites radios,
                    // so this start value stays fixed across frames.
                    case DESCARGA   -> Mth.lerp(rampa(t, 1f, 2.5f), radios[i], 46f);
                    case ALINEACION -> Mth.lerp(rampa(t, 2.6f, 4.3f), 46f, orbita);
                    case FUNDIENDO  -> orbita;
                    default         -> 46f;
                };
            }
            // Al fundir el radio se acerca poco a poco al objetivo; en la descarga no se memoiza.
            if (fase == FaseFundicion.FUNDIENDO) radios[i] += (objetivo - radios[i]) * 0.04f;
            else if (fase != FaseFundicion.DESCARGA) radios[i] = objetivo;
            // During unloading r is the eased value; otherwise it is the stored radius, which
            // while melting closes 4% of the gap per call, so 46 toward 56 moves to 46.4.
            float r = fase == FaseFundicion.DESCARGA ? objetivo : radios[i];
            rot(m, "rodamiento_" + i, 0, giro, 0);
            // El desplazamiento se reparte por igual entre los tres tramos.
            float s = (r - 46f) / 3f;
            // r = 56 gives 10 / 3 ≈ 3.33 px for each of sections 2, 3 and 4.
            for (int k = 2; k <= 4; k++) pos(m, "tramo_" + i + "_" + k, s, 0, 0);
        }
        // Flames are full while melting, fade over the first second of unloading and light over
        // 3.9–4.5 s of alignment.
        float llama = switch (fase) {
            case FUNDIENDO  -> 1f;
            case DESCARGA   -> 1f - rampa(t, 0f, 1f);
            case ALINEACION -> rampa(t, 3.9f, 4.5f);
            default         -> 0f;
        };
        o.ignicion = llama;
        return o;
    }

    /**
     * Casing state for one apertura value: section lifts in px, latch and claw travel from 0 to 1,
     * the crack glow, and whether anything moves.
     */
    public static final class Carcasa {
        public final float[] sube = new float[3];
        public float cerrojos;
        public final float[] garras = new float[3];
        public float grieta;
        public boolean moviendose;
    }

    /**
     * Sections stack: sube[2] is its own lift, sube[1] adds it, and sube[0] adds both plus the
     * lift-off, so fully open they approach 13, 24 and 35 px.
     */
    public static Carcasa carcasa(float a, boolean cerrando) {
        Carcasa c = new Carcasa();
        // Latches retract as apertura goes 0.3→0.5; claw k is 1 only between its moves, e.g. claw
        // 0 opens over 0.46–0.68 and closes over 1.48–1.70.
        c.cerrojos = 1f - rampa(a, CERROJOS_DESDE, CERROJOS_HASTA);
        for (int k = 0; k < 3; k++) c.garras[k] = rampa(a, GARRA_ABRE[k], GARRA_ABRE[k] + GARRA_DURA)
                                                - rampa(a, GARRA_CIERRA[k], GARRA_CIERRA[k] + GARRA_DURA);
        float s3 = TRAMOS[2][2] * tramo(a, TRAMOS[2][0], TRAMOS[2][1], cerrando);
        float s2 = s3 + TRAMOS[1][2] * tramo(a, TRAMOS[1][0], TRAMOS[1][1], cerrando);
        c.sube[2] = s3;
        c.sube[1] = s2;
        c.sube[0] = DESPEGUE * tramo(a, DESPEGA[0], DESPEGA[1], cerrando)
                  + TRAMOS[0][2] * tramo(a, TRAMOS[0][0], TRAMOS[0][1], cerrando) + s2;
        // grieta rises over 0.72–0.88 and fades over 1.05–1.5.
        c.grieta = rampa(a, DESPEGA[0] - 0.03f, DESPEGA[1]) * (1f - rampa(a, 1.05f, 1.5f));
        // Moving from 0.25, just before the latches, until the last claw finishes closing at 2.96.
        c.moviendose = a > 0.25f && a < GARRA_CIERRA[2] + GARRA_DURA;
        return c;
    }
    /** Avance suave de un tramo con un rebote amortiguado al terminar. */
    private static float tramo(float a, float desde, float hasta, boolean cerrando) {
        // Quintic smootherstep 6x⁵−15x⁴+10x³, flat at both ends. Past the end of travel (a > hasta
        // when opening, a < desde when closing) it adds a 42 rad/s sine that decays by e^(−14u)
        // and is at most 0.035, dipping first below 1 when opening and rising first above 0 when
        // closing.
        float x = Mth.clamp((a - desde) / (hasta - desde), 0, 1);
        float v = x * x * x * (x * (x * 6 - 15) + 10);
        float u = cerrando ? desde - a : a - hasta;                           // tiempo tras el golpe
        if (u > 0) v += (cerrando ? 1 : -1) * .035f * (float) Math.exp(-u * 14f) * Mth.sin(u * 42f);
        return v;
    }
    /** 0→1 suavizado entre dos instantes. */
    static float rampa(float t, float a, float b) {
        // Cosine ease: 0 before a, 1 after b, and rampa(t, .2, .9) at t = .55 gives 0.5.
        return suave(Mth.clamp((t - a) / (b - a), 0, 1));
    }
    static float suave(float x) {
        // Clamping makes inputs outside 0..1 hold at the ends.
        x = Mth.clamp(x, 0, 1);
        return (1 - Mth.cos(Mth.PI * x)) / 2f;
    }

    /** Interpola keyframes de pose [giroY, hombro, codo, muñeca]. */
    private static float[] pista(float t, float[] tiempos, float[]... poses) {
        // Poses match times by index, so poses needs one entry per time; before the first or after
        // the last time the end pose array itself is returned.
        if (t <= tiempos[0]) return poses[0];
        for (int k = 1; k < tiempos.length; k++) if (t <= tiempos[k]) {
            float u = suave((t - tiempos[k-1]) / (tiempos[k] - tiempos[k-1]));
            float[] a = poses[k-1], b = poses[k], r = new float[4];
            for (int j = 0; j < 4; j++) r[j] = Mth.lerp(u, a[j], b[j]);
            return r;
        }
        return poses[poses.length - 1];
    }

    // ── Cinemática del brazo ────────────────────────────────────────────────────────────

    /** Pose [giro, hombro, codo, muñeca] que lleva la pieza a la altura dada, por ley de cosenos. */
    private static float[] pose(float giro, float f, float uz) {
        // The shoulder is at height SY and the target is the piece centre, PIEZA above uz. b is
        // the target's angle from vertical, gam the shoulder's offset from it and eps the elbow's
        // inner angle. Clamping the cosines turns an out-of-reach target into a straight or folded
        // arm instead of NaN. For SOBRE_ESCOTILLA, dx = 12, dy = −21.1 and d ≈ 24.3.
        float dx = f, dy = uz + PIEZA - SY, d = (float) Math.hypot(dx, dy);
        float b = (float) Math.atan2(dx, dy);
        float gam = (float) Math.acos(Mth.clamp((L1*L1 + d*d - L2*L2) / (2*L1*d), -1, 1));
        float eps = (float) Math.acos(Mth.clamp((L1*L1 + L2*L2 - d*d) / (2*L1*L2), -1, 1));
        float a1 = b - gam;
        // The elbow angle is absolute, the shoulder plus the bend π − eps; the wrist stays at 180.
        return new float[] {giro, deg(a1), deg(a1 + Math.PI - eps), 180f};
    }
    private static float deg(double r) { return (float) Math.toDegrees(r); }

    // ── Escritura de huesos (idempotente sobre el initial pose) ─────────────────────────

    private static void rot(GeoModel<FundicionBE> m, String hueso, float x, float y, float z) {
        // Each rotation is the initial angle plus the offset, so rewriting it every frame never
        // accumulates.
        GeoBone b = m.getBone(hueso).orElse(null);
        if (b == null) return;
        b.setRotX(b.getInitialSnapshot().getRotX() + (float) Math.toRadians(x));
        b.setRotY(b.getInitialSnapshot().getRotY() + (float) Math.toRadians(y));
        b.setRotZ(b.getInitialSnapshot().getRotZ() + (float) Math.toRadians(z));
    }
    /**
     * Unlike rot, position is written absolutely, not added to the initial snapshot.
     */
    private static void pos(GeoModel<FundicionBE> m, String hueso, float x, float y, float z) {
        GeoBone b = m.getBone(hueso).orElse(null);
        if (b == null) return;
        // La posición del hueso se escribe con X invertido.
        b.setPosX(-x);
        b.setPosY(y);
        b.setPosZ(z);
    }
}
