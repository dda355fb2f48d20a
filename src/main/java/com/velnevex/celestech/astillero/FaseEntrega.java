package com.velnevex.celestech.astillero;

import net.minecraft.util.Mth;

/**
 * Fase 3 del montaje animado: la llevada al muelle.
 *
 * <p>La isla baja {@link #dyLlevada} cargando la base, la posa, la suelta y la base
 * cae {@link #CAIDA} hasta el suelo; despues la escotilla y el piso se cierran.
 */
public final class FaseEntrega {

    /** Los cuatro sectores abren rigidos. */
    public static final double APERTURA_GRADOS = 92.0;

    // ── Alturas ──
    public static final double PLANO_Y   = 64.0;
    public static final double SUELO_Y   = 2.0;
    /** Tope de la base al soltarla. */
    public static final double CIMA_SUELTA = 8.0;
    /** Lo que CAE la base despues de soltarla. */
    public static final double CAIDA     = 12.0;

    // ── El reloj: u en 0..1 ──
    public static final double U_ABRE        = 0.06;  // la escotilla empieza a abrir
    public static final double U_ABIERTA     = 0.18;  // escotilla abierta
    public static final double U_PISO_ABRE   = 0.12;  // el piso se desplaza despues de que la escotilla se mueva
    public static final double U_PISO_ABIERTO= 0.24;  // el piso ya no tapa la base
    public static final double U_BAJA        = 0.24;  // la isla baja con la base
    public static final double U_POSA        = 0.56;  // se APOYA y los electroimanes sueltan
    public static final double U_SUELTA      = 0.62;  // la base CAE
    public static final double U_CAE         = 0.68;  // final de la caida
    public static final double U_LIBRE       = 0.78;  // el gancho ha vuelto; el piso empieza a cerrar
    public static final double U_PISO_CIERRA = 0.86;  // el piso sella y la escotilla empieza a cerrar
    public static final double U_CIERRA      = 0.94;  // escotilla cerrada
    public static final double U_ESPERA      = 0.049999999999999996;

    private FaseEntrega() {}

    /**
     * Desplazamiento vertical de la isla al llevar la base.
     */
    public static double dyLlevada() {
        return -170.0;
    }

    /**
     * A donde CAE la base: {@link #CAIDA} por debajo de {@link #dyLlevada}.
     */
    public static double dyFinal(double altoFuselaje) {
        return dyLlevada() - CAIDA;
    }

    /**
     * @param u    reloj 0..1
     * @param alto altura del modulo
     */
    public static Pose calcular(double u, double alto) {
        // Clamping u keeps every phase formula below inside its own window, so callers may pass
        // values slightly outside 0..1.
        u = Mth.clamp(u, 0.0, 1.0);
        double llevada = dyLlevada();

        // Dy: la isla baja cargando el modulo entre U_BAJA y U_POSA.
        double dy = 0.0;
        // Before U_BAJA the island stays at 0. Between U_BAJA and U_POSA it eases to dyLlevada.
        // For example, u = 0.40 gives x = 0.5, so dy = -170 * 0.5 = -85.
        if (u >= U_BAJA)
            dy = llevada * suave((u - U_BAJA) / (U_POSA - U_BAJA));

        // ── La suelta y la caida ──
        float  agarre = (u <= U_POSA) ? 1f
                       : 1f - suave((u - U_POSA) / (U_SUELTA - U_POSA));

        // The fall is quadratic, starting slow as if under gravity, and reaches the full CAIDA at
        // U_CAE. For example, u = 0.65 gives (0.03 / 0.06)^2 * 12 = 3.
        double caida = (u <= U_SUELTA) ? 0.0
                     : CAIDA * Math.pow(Mth.clamp((u - U_SUELTA) / (U_CAE - U_SUELTA), 0, 1), 2);

        // El gancho: cuelga del ancla y sigue a la isla; al soltar vuelve a 0.
        double gancho = GeometriaAstillero.Y_CIMA + dy - GeometriaAstillero.CIMA_GANCHO_REPOSO;
        // After the release the hook no longer follows dy. It eases from its lowest carrying
        // height back to 0 and arrives at U_LIBRE.
        if (u > U_SUELTA)
            gancho = Mth.lerp(suave((u - U_SUELTA)
                                    / (U_LIBRE - U_SUELTA)),
                              GeometriaAstillero.Y_CIMA + llevada - GeometriaAstillero.CIMA_GANCHO_REPOSO, 0.0);

        // ── La escotilla: abre al principio y cierra despues del piso
        float escotilla = u < U_ABRE    ? 0f
                        : u < U_ABIERTA ? suave((u - U_ABRE)  / (U_ABIERTA - U_ABRE))
                        : u < U_PISO_CIERRA ? 1f : 1f - suave((u - U_PISO_CIERRA) / (U_CIERRA - U_PISO_CIERRA));

        // El piso se aparta para dejar pasar la base.
        float  piso = u < U_PISO_ABRE    ? 0f
                     : u < U_PISO_ABIERTO ? suave((u - U_PISO_ABRE)  / (U_PISO_ABIERTO - U_PISO_ABRE))
                     : u < U_LIBRE       ? 1f : 1f - suave((u - U_LIBRE) / (U_PISO_CIERRA - U_LIBRE));

        // The marker is a single sine pulse over U_CIERRA..1. It peaks at 1 around u = 0.97 and is
        // back at 0 at u = 1.
        float testigo = u < U_CIERRA ? 0f : (float) Math.sin(Mth.clamp((u - U_CIERRA) / (1.0 - U_CIERRA), 0, 1) * Math.PI);

        // The base's height combines the carry and the fall, so at u >= U_CAE it stays at -170 -
        // 12 = -182.
        return new Pose(dy - caida, agarre, escotilla, piso, gancho, testigo, SUELO_Y);
    }

    /**
     * This is smoothstep 3v^2 - 2v^3 on a clamped input, so values outside the window hold at 0 or
     * 1. The slope is zero at both ends, and x = 0.5 gives 0.5.
     */
    private static float suave(double x) {
        float v = Mth.clamp((float) x, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /**
     * Dy y las aperturas de cada fotograma.
     */
    public record Pose(double dy, float agarre, float escotilla, float piso,
                       double gancho, float testigo, double corteY) {}
}
