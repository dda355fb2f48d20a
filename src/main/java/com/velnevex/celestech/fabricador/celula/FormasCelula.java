/*
 * Measures how close the two arms come to each other and to the fixed and moving bodies of the
 * cell, as one signed number. Estado holds the poses and moving-part positions. holgura turns each
 * arm pose into joint points through BrazoCelula.puntos and samples every segment. It then asks
 * the signed-distance helpers cilindro, caja and halo for each body and subtracts the segment's
 * radius. Holgura folds each result into the running minimum and keeps the label of the closest
 * contact, so a negative value means an overlap.
 */
package com.velnevex.celestech.fabricador.celula;

import com.velnevex.celestech.implantes.mesa.CinematicaMesa;

/**
 * Formas de la célula para medir holguras entre los brazos y lo que los rodea.
 */
public final class FormasCelula {

    /**
     * Muestras a lo largo de cada tramo del brazo.
     */
    private static final int MUESTRAS = 10;

    private FormasCelula() {
    }

    /** Estado de las piezas móviles de la célula. */
    public static final class Estado {

        /**
         * Both arms start parked and folded with the carriage at x = -18; the array reference is
         * final, but each slot can be given a new Pose.
         */
        public final BrazoCelula.Pose[] brazo = {
                BrazoCelula.aparcado(0),
                BrazoCelula.aparcado(1)
        };

        /**
         * Altura de la platina.
         */
        public double elev = GeometriaCelula.ELEV_REPOSO;
        /**
         * Altura del halo; 14 = en reposo sobre la cubierta.
         */
        public double halo = GeometriaCelula.HALO_REPOSO;
        /**
         * Subida de las bobinas, de 0 a 1.
         */
        public double bobinas;
        /*
         * Puertas de garaje A y B.
         */
        public final double[] puerta = new double[2];
        /**
         * Apertura del puerto, de 0 a 1.
         */
        public double puerto;
        /**
         * Alto de la pieza sobre la platina.
         */
        public double piezaAlto = GeometriaCelula.PIEZA_ALTO;
        public double giro;
        /**
         * Altura de la cara del puerto abierto.
         */
        public double puertoAlto = GeometriaCelula.PUERTO_ALTO;
        public double lanzaderaX;
        public double gancho;
        public double pala;
        public double salida;
        public double trampilla;
        /**
         * Cartucho cogido; -1 = ninguno.
         */
        public int cartucho = -1;

        /**
         * Interpolates the open face of the port between PUERTO_BAJO (14.5) and puertoAlto. With
         * puerto 0 it gives 14.5, with 1 it gives puertoAlto, and with 0.5 and the default height
         * it gives about 16.74.
         */
        public double puertoCara() {
            return GeometriaCelula.PUERTO_BAJO + (puertoAlto - GeometriaCelula.PUERTO_BAJO) * puerto;
        }
    }

    /**
     * La holgura mínima encontrada y con qué.
     */
    public record Holgura(double valor, String quien) {
        /**
         * The start value is Double.MAX_VALUE, so the first finite distance passed to min replaces
         * it.
         */
        static final Holgura NADA = new Holgura(Double.MAX_VALUE, "nada");

        /**
         * Only a strictly smaller value replaces the current one, so on a tie the label of the
         * check made earlier stays; the order of checks in holgura therefore decides which name is
         * reported.
         */
        Holgura min(double v, String q) {
            return v < valor ? new Holgura(v, q) : this;
        }
    }

    /**
     * La holgura mínima entre los tramos de los brazos y los cuerpos de la célula, y entre el halo y
     * lo que rodea, con el nombre del choque más cercano.
     */
    public static Holgura holgura(Estado e) {
        Holgura h = Holgura.NADA;
        for (int i = 0; i < 2; i++) {
            double[][] p = BrazoCelula.puntos(i, e.brazo[i]);
            String n = i == 0 ? "A" : "B";
            // brazo contra brazo
            double[][] q = BrazoCelula.puntos(1 - i, e.brazo[1 - i]);
            if (i == 0)
                for (int a = 0; a < 3; a++)
                    for (int b = 0; b < 3; b++)
                        h = h.min(CinematicaMesa.distancia(p[a], p[a + 1], q[b], q[b + 1])
                                - GeometriaCelula.RADIO[a] - GeometriaCelula.RADIO[b],
                                "brazo A con brazo B");
            // Segment 0 runs shoulder to elbow, 1 elbow to wrist, and 2 wrist to tip, matching the
            // order of RADIO.
            for (int tramo = 0; tramo < 3; tramo++) {
                double r = GeometriaCelula.RADIO[tramo];
                boolean herramienta = tramo == 2;
                // The bound is inclusive, so each segment gets 11 samples at u = 0, 0.1, …, 1 with
                // both ends tested.
                for (int k = 0; k <= MUESTRAS; k++) {
                    double u = k / (double) MUESTRAS;
                    double x = p[tramo][0] + (p[tramo + 1][0] - p[tramo][0]) * u;
                    double y = p[tramo][1] + (p[tramo + 1][1] - p[tramo][1]) * u;
                    double z = p[tramo][2] + (p[tramo + 1][2] - p[tramo][2]) * u;
                    String q1 = "brazo " + n + (tramo == 0 ? " (brazo superior)"
                            : tramo == 1 ? " (antebrazo)" : " (herramienta)") + " con ";
                    // The deck is a plane at y = 14; a sample at y = 15 on the upper arm (r 1.7)
                    // gives 15 - 14 - 1.7 = -0.7, an overlap.
                    h = h.min(y - GeometriaCelula.CUBIERTA - r, q1 + "la cubierta");
                    h = h.min(GeometriaCelula.ALMACEN_Z - z - r, q1 + "el almacén");
                    // The tool segment skips the platen, the workpiece and the port, so only the
                    // upper arm and forearm are tested against them.
                    if (!herramienta) {
                        h = h.min(cilindro(x, y, z, 0, 0, GeometriaCelula.PLATINA_R,
                                e.elev - GeometriaCelula.PLATINA_GROSOR, e.elev) - r, q1 + "la platina");
                        h = h.min(cilindro(x, y, z, 0, 0, GeometriaCelula.PIEZA_R, e.elev,
                                e.elev + e.piezaAlto) - r, q1 + "la pieza");
                    }
                    h = h.min(caja(x, y, z, -17.6, 17.6, GeometriaCelula.CUBIERTA,
                            GeometriaCelula.PUESTO_Y1, -31.4, -22.5) - r, q1 + "el puesto de mando");
                    // Techo, viga y focos
                    h = h.min(GeometriaCelula.TECHO - y - r, q1 + "el techo");
                    h = h.min(caja(x, y, z, -21.6, 21.6, 45.5, 46.6, -1.2, 1.2) - r, q1 + "la viga del emisor");
                    // Four spotlights: sx picks the x range on either side of the beam, and sz
                    // centres the box at z = ±9 with a half-depth of 1.3.
                    for (int sx = -1; sx <= 1; sx += 2)
                        for (int sz = -1; sz <= 1; sz += 2)
                            h = h.min(caja(x, y, z, sx > 0 ? 17.6 : -22.2, sx > 0 ? 22.2 : -17.6, 43.2, 45.8,
                                    sz * 9 - 1.3, sz * 9 + 1.3) - r, q1 + "un foco");
                    // Ventanales
                    h = h.min(z - -GeometriaCelula.VENTANAL - r, q1 + "el ventanal del frente");
                    // The west window is counted only in the band |z| < 9.3.
                    h = h.min(GeometriaCelula.VENTANAL - x - r, q1 + "el ventanal del este");
                    if (Math.abs(z) < 9.3)
                        h = h.min(x - -GeometriaCelula.VENTANAL - r, q1 + "el ventanal del oeste");
                    // Halo y bobinas
                    if (e.halo > GeometriaCelula.CUBIERTA + 0.2)
                        h = h.min(halo(x, y, z, e.halo) - r, q1 + "el halo");
                    // The coils rise from the deck by (BOBINA_ALTA - BOBINA_BAJA) times bobinas,
                    // so bobinas 0.5 puts their top at 14 + 16 × 0.5 = 22.
                    double top = GeometriaCelula.CUBIERTA
                            + (GeometriaCelula.BOBINA_ALTA - GeometriaCelula.BOBINA_BAJA) * e.bobinas;
                    // Coils that are barely raised, 0.02 or below, are left out of the check.
                    if (e.bobinas > 0.02)
                        for (int sx = -1; sx <= 1; sx += 2)
                            for (int sz = -1; sz <= 1; sz += 2)
                                h = h.min(cilindro(x, y, z, sx * GeometriaCelula.BOBINA_XY,
                                        sz * GeometriaCelula.BOBINA_XY, GeometriaCelula.BOBINA_R,
                                        GeometriaCelula.CUBIERTA,
                                        top) - r, q1 + "una bobina");
                    // Puerto y carro del otro brazo
                    if (!herramienta) {
                        h = h.min(caja(x, y, z, -3.0, 3.0,
                                GeometriaCelula.CUBIERTA,
                                e.puertoCara(), GeometriaCelula.PUERTO_Z0,
                                GeometriaCelula.PUERTO_Z1) - r, q1 + "el puerto");
                    }
                    // The other arm's carriage is a box ±3 in x around its carriage position and
                    // ±2 in z around its rail, from the deck up to CARRO_Y1.
                    double xo = e.brazo[1 - i].carro();
                    double zo = GeometriaCelula.RIEL_Z[1 - i];
                    h = h.min(caja(x, y, z, xo - GeometriaCelula.CARRO_MX, xo + GeometriaCelula.CARRO_MX,
                            GeometriaCelula.CUBIERTA, GeometriaCelula.CARRO_Y1,
                            zo - GeometriaCelula.CARRO_MZ, zo + GeometriaCelula.CARRO_MZ) - r,
                            q1 + "el carro del otro brazo");
                    // Puertas y techos del garaje
                    for (int g = 0; g < 2; g++) {
                        // A door slides down by PUERTA_ALTO times its opening. At puerta 1 its box
                        // spans y from -10 to 14, below the deck top.
                        double desp = GeometriaCelula.PUERTA_ALTO * e.puerta[g];
                        h = h.min(caja(x, y, z, -13.4, -12.6,
                                GeometriaCelula.CUBIERTA - desp,
                                38.0 - desp, GeometriaCelula.RIEL_Z[g] - GeometriaCelula.GARAJE_MZ,
                                GeometriaCelula.RIEL_Z[g] + GeometriaCelula.GARAJE_MZ) - r,
                                q1 + "la puerta del garaje " + (g == 0 ? "A" : "B"));
                        h = h.min(caja(x, y, z, GeometriaCelula.GARAJE_X0, GeometriaCelula.GARAJE_X1,
                                38.0, 40.0,
                                GeometriaCelula.RIEL_Z[g] - GeometriaCelula.GARAJE_MZ,
                                GeometriaCelula.RIEL_Z[g] + GeometriaCelula.GARAJE_MZ) - r,
                                q1 + "el techo del garaje " + (g == 0 ? "A" : "B"));
                    }
                }
            }
        }
        // El halo levantado contra la pieza, la platina y las bobinas, muestreado en su radio medio
        if (e.halo > GeometriaCelula.CUBIERTA + 0.2)
            for (int k = 0; k < 16; k++) {
                // 16 samples every 22.5° around the ring at radius 11.3, midway between HALO_RI 10
                // and HALO_RE 12.6.
                double a = k * Math.PI / 8.0;
                double rm = 11.3;
                double x = rm * Math.cos(a);
                double z = rm * Math.sin(a);
                // Samples sit at the middle of the ring's thickness, and HALO_GROSOR / 2 is then
                // subtracted from each distance like a tube radius.
                double y = e.halo - GeometriaCelula.HALO_GROSOR / 2;
                h = h.min(cilindro(x, y, z, 0, 0, GeometriaCelula.PIEZA_R, e.elev, e.elev + e.piezaAlto)
                        - GeometriaCelula.HALO_GROSOR / 2, "el halo con la pieza");
                h = h.min(cilindro(x, y, z, 0, 0, GeometriaCelula.PLATINA_R,
                        e.elev - GeometriaCelula.PLATINA_GROSOR, e.elev)
                        - GeometriaCelula.HALO_GROSOR / 2, "el halo con la platina");
                // Against the coils only the horizontal distance is measured, so the ring's height
                // and the coil top are not considered.
                if (e.bobinas > 0.02)
                    for (int sx = -1; sx <= 1; sx += 2)
                        for (int sz = -1; sz <= 1; sz += 2)
                            h = h.min(Math.hypot(x - sx * GeometriaCelula.BOBINA_XY,
                                    z - sz * GeometriaCelula.BOBINA_XY) - GeometriaCelula.BOBINA_R
                                    - GeometriaCelula.HALO_GROSOR / 2, "el halo con una bobina");
            }
        return h;
    }

    /** Distancia con signo a un cilindro vertical de eje (cx, cz) entre las alturas y0 e y1. */
    static double cilindro(double x, double y, double z, double cx, double cz, double r, double y0, double y1) {
        // dh is how far the point lies outside the radius and dv how far it lies outside the
        // height band. When both are positive the nearest point is the rim edge; for r 8 and a
        // point at radius 10 and 3 above y1 the result is √(2² + 3²) ≈ 3.61. Otherwise the larger
        // of the two is the signed distance, negative inside.
        double dh = Math.hypot(x - cx, z - cz) - r, dv = Math.max(y0 - y, y - y1);
        return dh > 0 && dv > 0 ? Math.hypot(dh, dv) : Math.max(dh, dv);
    }

    /** Distancia con signo a una caja alineada con los ejes. */
    static double caja(double x, double y, double z, double x0, double x1, double y0, double y1, double z0,
            double z1) {
        // Each axis value is positive outside its slab and negative inside it.
        double dy = Math.max(y0 - y, y - y1), dz = Math.max(z0 - z, z - z1);
        // Outside the box, the distance is the Euclidean length of the positive axis excesses.
        double dx = Math.max(x0 - x, x - x1), fuera = Math.hypot(Math.hypot(Math.max(dx, 0), Math.max(dy, 0)),
                Math.max(dz, 0));
        // Inside, all three values are negative, and the largest one is the distance to the
        // nearest face.
        return fuera > 0 ? fuera : Math.max(Math.max(dx, dy), dz);
    }

    /** Distancia con signo al halo, un anillo cuya cara alta está en 'top'. */
    static double halo(double x, double y, double z, double top) {
        double rm = 11.3;
        // rho is the horizontal distance from the vertical axis through the origin.
        double rho = Math.hypot(x, z);
        double yc = top - GeometriaCelula.HALO_GROSOR / 2;
        // Distance from the circle of radius rm at height yc, minus a tube radius that is the
        // larger of half the thickness and the fixed constant, so the ring is treated as a round
        // tube.
        return Math.hypot(rho - rm, y - yc) - Math.max(GeometriaCelula.HALO_GROSOR / 2, 1.2999999999999998);
    }
}
