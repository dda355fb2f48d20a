package com.velnevex.celestech.canon;

import net.minecraft.util.Mth;

/**
 * Apuntar el cañón sin pegar tirones: un control en cascada.
 *
 * Una referencia con velocidad y aceleración limitadas persigue al objetivo,
 * y una masa con muelle y amortiguador persigue a la referencia, así que
 * aunque el objetivo cambie seco, el cañón no.
 */
public class Punteria {

    public static final float VEL_GIRO = 9.0F;
    public static final float VEL_ELEVACION = 6.0F;
    public static final float ACEL_GIRO = 7.0F;
    public static final float ACEL_ELEVACION = 5.0F;

    public float giro;
    public float elevacion;

    public float velGiro;
    public float velElevacion;

    /** Aceleración de la masa en el último subpaso. */
    public float acelGiro;
    public float acelElevacion;

    private float refGiro;
    private float refElevacion;
    private float refVelGiro;
    private float refVelElevacion;

    private float objGiro;
    private float objElevacion;

    /** Velocidades estimadas del objetivo, ya suavizadas. */
    private float velObjGiro;
    private float velObjElevacion;

    private boolean hayObjetivo;

    /** El tope de elevación de esta puntería. */
    private final float elevacionMaxima;

    /** Tope de elevación por defecto, en grados. */
    public static final float ELEVACION_MAXIMA = 85.0F;

    public Punteria() {
        this(ELEVACION_MAXIMA);
    }

    public Punteria(float elevacionMaxima) {
        this.elevacionMaxima = elevacionMaxima;
    }

    /** El tope efectivo. */
    public float elevacionMaxima() {
        return elevacionMaxima;
    }

    // La masa: pulsación natural (rad/s) y factor de amortiguamiento (crítico).
    private static final float RIGIDEZ = 5.0265484F;
    private static final float AMORTIGUACION = 0.5F;
    private static final float PASO_MAXIMO = 0.025F;

    /** Margen sobre la velocidad de frenado ideal. */
    private static final float FRENADA_TARDIA = 1.05F;

    /** Por debajo de este residuo, ángulo y velocidad se dan por terminados. */
    private static final float MARGEN = 0.15F;
    private static final float QUIETO = 0.3F;

    /** Con un eje a menos de esto (grados) del objetivo, el otro ya puede moverse. */
    private static final float SOLAPE = 4.0F;

    /** Cuánto manda la estimación nueva (blend entre frames). */
    private static final float SUAVIZADO = 6.0F;
    /** Por encima de esto (grados) el objetivo ha saltado y la estimación se reinicia. */
    private static final float SALTO = 2.0F;

    public enum Orden {
        /** Primero el giro; la elevación sigue detrás. */
        GIRO_PRIMERO,
        ELEVACION_PRIMERO,
        /** Los dos ejes a la vez. */
        A_LA_VEZ
    }

    public boolean avanzar(float giroObjetivo, float elevacionObjetivo, Orden orden, float dt) {
        // The target's elevation is limited to 0..elevacionMaxima before both estimation and
        // control see it.
        elevacionObjetivo = Mth.clamp(elevacionObjetivo, 0.0F, elevacionMaxima);
        estimarObjetivo(giroObjetivo, elevacionObjetivo, dt);

        float errGiro = Mth.wrapDegrees(giroObjetivo - refGiro);
        float errElev = elevacionObjetivo - refElevacion;

        // Readiness compares velocity relative to the moving target, so a tracking reference still
        // counts as arrived.
        boolean giroListo = llegado(errGiro, refVelGiro - velObjGiro);
        boolean elevListo = llegado(errElev, refVelElevacion - velObjElevacion);

        // El orden decide qué eje espera a que el otro esté (casi) listo.
        boolean mueveGiro = orden != Orden.ELEVACION_PRIMERO || elevListo
                || Math.abs(errElev) < SOLAPE;
        boolean mueveElev = orden != Orden.GIRO_PRIMERO || giroListo
                || Math.abs(errGiro) < SOLAPE;

        // === Fuera: la referencia, con velocidad y aceleración limitadas ===
        refVelGiro = eje(mueveGiro ? errGiro : 0, mueveGiro ? velObjGiro : 0, refVelGiro,
                9.0F, 7.0F, dt);
        // These literals repeat VEL_/ACEL_ constants; changing the constants alone leaves the
        // reference limits unchanged.
        refVelElevacion = eje(mueveElev ? errElev : 0, mueveElev ? velObjElevacion : 0, refVelElevacion,
                6.0F, 5.0F, dt);

        refGiro = Mth.wrapDegrees(refGiro + refVelGiro * dt);
        // The reference may go 1 degree below zero, while the mass is allowed down to -1.5.
        refElevacion = Mth.clamp(refElevacion + refVelElevacion * dt, -1.0F, elevacionMaxima);

        // === Dentro, una masa de verdad ===
        masa(dt);

        boolean masaQuieta = llegado(Mth.wrapDegrees(giroObjetivo - giro), velGiro - velObjGiro)
                && llegado(elevacionObjetivo - elevacion, velElevacion - velObjElevacion);

        // True only when the reference on both axes and the mass have all settled on the target.
        return giroListo && elevListo && masaQuieta;
    }

    /** Nueva velocidad de un eje de la referencia. */
    private static float eje(float error, float velObjetivo, float velocidad,
                             float vMax, float aMax, float dt) {
        // Tender hacia "objetivo + frenado sobre lo que falta" da las dos cosas: en
        // marcha sigue al objetivo, y cuando llega frena sola.
        float deseada = velObjetivo
                + Math.signum(error) * Math.min(vMax, (float) Math.sqrt(2 * aMax * Math.abs(error)) * FRENADA_TARDIA);
        deseada = Mth.clamp(deseada, -vMax, vMax);
        // Velocity changes by at most aMax·dt per call.
        return velocidad + Mth.clamp(deseada - velocidad, -aMax * dt, aMax * dt);
    }

    /** Física de la masa integrada en subpasos de como mucho {@link #PASO_MAXIMO}. */
    private void masa(float dt) {
        // Substeps keep the spring stable at large dt; e.g. dt 0.05 gives 2 steps of 0.025.
        int pasos = Math.max(1, (int) Math.ceil(dt / PASO_MAXIMO));
        float h = dt / pasos;
        // Must equal RIGIDEZ squared if RIGIDEZ changes.
        float w2 = 25.26619F; // RIGIDEZ²
        float c = 2.0F * AMORTIGUACION * RIGIDEZ;
        for (int i = 0; i < pasos; i++) {
            acelGiro = w2 * Mth.wrapDegrees(refGiro - giro) + c * (refVelGiro - velGiro);
            acelElevacion = w2 * (refElevacion - elevacion) + c * (refVelElevacion - velElevacion);
            velGiro += acelGiro * h;
            velElevacion += acelElevacion * h;
            giro = Mth.wrapDegrees(giro + velGiro * h);
            float e = elevacion + velElevacion * h;
            // Arriba, tope duro; abajo, un poco de holgura bajo cero.
            if (e > elevacionMaxima) {
                e = elevacionMaxima;
                if (velElevacion > 0) velElevacion = 0;
            }
            elevacion = Math.max(-1.5F, e);
        }
    }

    /** Estima la velocidad del objetivo entre frames y la suaviza. */
    private void estimarObjetivo(float giroObjetivo, float elevacionObjetivo, float dt) {
        if (hayObjetivo && dt > 0) {
            float dGiro = Mth.wrapDegrees(giroObjetivo - objGiro);
            float dElev = elevacionObjetivo - objElevacion;
            // A jump over 2 degrees in one call is treated as a new target, not motion, so the
            // velocity estimate restarts at zero.
            if (Math.abs(dGiro) > SALTO || Math.abs(dElev) > SALTO) {
                velObjGiro = 0;
                velObjElevacion = 0;
            } else {
                // k caps at 1, so with dt of a sixth of a second or more the new estimate replaces
                // the old one outright.
                float k = Math.min(1.0F, SUAVIZADO * dt);
                // Limitada al 80 % de la velocidad máxima de cada eje.
                velObjGiro = Mth.clamp(Mth.lerp(k, velObjGiro, dGiro / dt),
                        -(VEL_GIRO * 0.8F), VEL_GIRO * 0.8F);
                velObjElevacion = Mth.clamp(Mth.lerp(k, velObjElevacion, dElev / dt),
                        -(VEL_ELEVACION * 0.8F), VEL_ELEVACION * 0.8F);
            }
        }
        objGiro = giroObjetivo;
        objElevacion = elevacionObjetivo;
        // The first call only records the target; the velocity estimate begins on the next.
        hayObjetivo = true;
    }

    private static boolean llegado(float error, float velocidadRelativa) {
        return Math.abs(error) < MARGEN && Math.abs(velocidadRelativa) < QUIETO;
    }

    /** Pone la puntería en un ángulo quieto, sin recorrerlo: velocidades a cero
     *  y estimación del objetivo reiniciada. */
    public void fijar(float giro, float elevacion) {
        this.refGiro = giro;
        this.giro = giro;
        this.refElevacion = elevacion;
        this.elevacion = elevacion;
        refVelElevacion = 0;
        refVelGiro = 0;
        velElevacion = 0;
        velGiro = 0;
        acelElevacion = 0;
        acelGiro = 0;
        hayObjetivo = false;
        velObjGiro = 0;
        velObjElevacion = 0;
    }
}
