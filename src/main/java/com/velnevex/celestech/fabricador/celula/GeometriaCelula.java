package com.velnevex.celestech.fabricador.celula;

public final class GeometriaCelula {

    private GeometriaCelula() {
    }

    /** Z de cada riel (A, B). */
    public static final double[] RIEL_Z = { 14.0, -14.0 };
    /** Límites del carro en X. */
    public static final double CARRO_MIN = -20.0, CARRO_MAX = +17.0;
    /** X del carro aparcado en el garaje. */
    public static final double GARAJE_X = -18.0;

    // -- El brazo ------------------------------------------------------------------------

    /** Largos del brazo superior, el antebrazo y la herramienta. */
    public static final double L1 = 13.0, L2 = 12.0, L3 = 4.0;

    /**
     * Radios de cada tramo (brazo superior, antebrazo, herramienta).
     */
    public static final double[] RADIO = { 1.7, 1.5, 1.0 };

    public static final double SEPARACION_CARROS = 4.4;

    /**
     * Semimedidas del carro en X y Z, y sus alturas inferior y superior.
     */
    public static final double CARRO_MX = 3.0, CARRO_Y0 = 14.0, CARRO_Y1 = 18.0, CARRO_MZ = 2.0;

    /**
     * Altura del hombro.
     */
    public static final double SY = 22.0;

    // -- La cuna -------------------------------------------------------------------------

    /**
     * Altura de la cubierta.
     */
    public static final double CUBIERTA = 14.0;

    public static final double PLATINA_R = 8.0, PLATINA_GROSOR = 2.0;
    /**
     * Alturas de la platina.
     */
    public static final double ELEV_TRABAJO = 20.0, ELEV_REPOSO = 14.0, ELEV_POZO = 8.0;

    /** Distancia de los asientos al eje. */
    public static final double ASIENTO_R = 4.5;

    public static final double PIEZA_R = 7.0, PIEZA_ALTO = 3.0;

    public static final double PIEZA_SUELTA = PIEZA_ALTO - 0.4;

    public static final double UNION_R_DENTRO = 1.4, UNION_INCLINACION = 30.0;

    public static final double ITEM = 2.3, ITEM_GROSOR = 0.14375;

    public static final double NICHO_SUELO = 26.1,
            NICHO_Z = 22.15,
            CARTUCHO_SALE = 0.6499999999999986;
    public static final double TRAMPILLA_CORRE = 1.2, GANCHO_SUBE = 5.1,
            PALA_Y = 19.05,
            PALA_Z = 21.5,
            PUAS_Y = 21.0;
    public static final double GANCHO_BAJO_TRAMPILLA = 0.9019607843137258;

    public static final double PUERTO_Z = 18.4, PUERTO_ALMOHADILLA = 14.5;
    public static final double ASIENTO_CARA = 0.7;
    public static final double MORDAZA_R = 1.2, MORDAZA_ALTO = 1.2;
    public static final double TECHO = 46.6, VIGA_Y0 = TECHO - 1.1;
    public static final double VENTANAL = 22.45;
    public static final double PUESTO_X = 17.6, PUESTO_Z0 = -31.4, PUESTO_Z1 = -22.5, PUESTO_Y1 = 29.8;
    public static final double MON_X0 = -2.4000000000000004, MON_X1 = 13.6;
    public static final double MON_Y0 = 20.0335,
            MON_Y1 = 28.5665,
            MON_Z = -26.4,
            MON_INCLINACION = 9;
    public static final double MON_PIVOTE_Y = 24.3,
            MON_PIVOTE_Z = -24.3;

    public static final double HALO_RI = 10.0, HALO_RE = 12.6, HALO_GROSOR = 2.4;
    /**
     * The halo rises from the deck up to 4.2 above the height of the control desk.
     */
    public static final double HALO_REPOSO = CUBIERTA, HALO_MAX = PUESTO_Y1 + 4.2;
    public static final double BOBINA_XY = 11.0, BOBINA_R = 1.5,
            BOBINA_BAJA = CUBIERTA, BOBINA_ALTA = 30.0;

    public static final double GARAJE_X0 = -23.0, GARAJE_X1 = -13.0, GARAJE_MZ = 4.0,
            GARAJE_TECHO = 38.0, PUERTA_ALTO = 24.0;

    // -- El puerto -----------------------------------------------------------------------

    public static final double PUERTO_Z0 = 16.5, PUERTO_Z1 = 20.5,
            PUERTO_BAJO = CUBIERTA + 0.5, PUERTO_ALTO = 18.978125000000002;

    public static final double ALMACEN_Z = 23.0;

    public static final int CARTUCHOS = 6;

    /**
     * Cartridges sit 5 apart starting at -12.5. With CARTUCHOS = 6, k runs 0..5, giving X from
     * -12.5 to 12.5.
     */
    public static double cartuchoX(int k) {
        return -12.5 + 5 * k;
    }

    /**
     * Posición (radial, vertical) de un ingrediente de lado 'lado' al avanzar 'u' de 0 a 1 por la
     * unión inclinada, desde el asiento hacia dentro.
     */
    public static double[] ingrediente(double u, double lado) {
        // At u=0 the item sits on the seat, flat and outside. At u=1 it is at radius
        // UNION_R_DENTRO, turned by UNION_INCLINACION. For example, lado=2 at u=0 gives (3.5+1, 0)
        // = (4.5, 0).
        double th = Math.toRadians(UNION_INCLINACION * u);
        double radio = ASIENTO_R - lado / 2 + (UNION_R_DENTRO - (ASIENTO_R - lado / 2)) * u;
        return new double[] { radio + lado / 2 * Math.cos(th), lado / 2 * Math.sin(th) };
    }

    /**
     * 'k'-ésimo asiento, a ASIENTO_R del eje, con el palet girado 'giro' grados.
     */
    public static double[] asiento(int k, double giro) {
        // Seats are 60° apart, six around the axis. The literal 4.5 equals ASIENTO_R, and angle 0
        // points toward +Z.
        double a = Math.toRadians(60 * k + giro);
        return new double[] { 4.5 * Math.sin(a), 4.5 * Math.cos(a) };
    }

}
