package com.velnevex.celestech.fabricador.celula;

/**
 * Dónde está cada ítem de la célula y cómo está orientado: en su nicho del cartucho, cayendo a la
 * lanzadera, en el puerto, en la pinza del brazo A o en su asiento del palet, y cómo lo empuja el
 * pie del brazo B por la unión inclinada. Todo en px de la escena de la célula.
 */
public final class ItemsCelula {

    private ItemsCelula() {
    }

    /** Cómo se dibuja el ítem: plano (un ítem normal) o cubo (un bloque). */
    public enum Forma {
        PLANO(GeometriaCelula.ITEM, GeometriaCelula.ITEM_GROSOR),
        /** Un bloque se dibuja a media escala, tan alto como ancho. */
        CUBO(GeometriaCelula.ITEM / 2, GeometriaCelula.ITEM / 2);

        private final double lado;
        private final double grosor;

        Forma(double lado, double grosor) {
            this.lado = lado;
            this.grosor = grosor;
        }

        /** Lado del ítem en px. */
        public double lado() {
            return lado;
        }

        /** Grosor del ítem en px. */
        public double grosor() {
            return grosor;
        }
    }

    /** Lo que sostiene el ítem en cada momento. */
    public enum Portador {
        /** En su nicho del cartucho. */
        NICHO,
        /** Cayendo o en la lanzadera, camino del puerto. */
        LANZADERA,
        /** Sobre el puerto, esperando a la pinza. */
        PUERTO,
        /** En la pinza del brazo A. */
        PINZA,
        /** En su asiento del palet, o unido a la pieza. */
        ASIENTO
    }

    /**
     * Un ítem colocado: su centro y sus ejes. {@code arriba} es el lado alto de su textura y
     * {@code normal} sale de su cara trasera (la que apoya); la cara que mira al brazo es la de
     * {@code -normal}.
     */
    public record Item(Portador portador, double[] centro, double[] arriba, double[] normal) {

        /** El eje de la derecha de su textura: {@code arriba × normal}. */
        public double[] derecha() {
            return cruz(arriba, normal);
        }
    }

    /** Aceleración de la caída en px/s². */
    private static final double CAIDA = 160.0;
    /** Alcance del láser cuando no da con nada por debajo. */
    private static final double ALCANCE = 40.0;
    /** Muestras del recorrido del pie al buscar cuánto ha empujado. */
    private static final int MUESTRAS_PIE = 48;

    /** Tumbado en la orientación del puerto y de la pinza: arriba hacia el eje, normal hacia abajo. */
    private static final double[] ARRIBA_TUMBADO = { 0, 0, -1 };
    /**
     * With these two axes, derecha() = arriba × normal = (-1, 0, 0).
     */
    private static final double[] NORMAL_TUMBADO = { 0, -1, 0 };

    // --- Vectores ---

    public static double[] suma(double[] a, double[] b) {
        return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
    }

    public static double[] resta(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    public static double[] mul(double[] a, double s) {
        return new double[] { a[0] * s, a[1] * s, a[2] * s };
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** El vector con largo 1; el nulo se queda nulo. */
    public static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // Below 1e-12 the vector counts as null, which avoids dividing by zero.
        return l < 1e-12 ? new double[3] : mul(a, 1 / l);
    }

    static double[] cruz(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    // --- Sitios fijos ---

    /**
     * El ítem en el asiento {@code k} del palet, habiendo avanzado {@code u} (0..1) por su unión:
     * en 0 tumbado sobre el asiento; en 1 con el canto de dentro en {@code UNION_R_DENTRO} y
     * levantado {@code UNION_INCLINACION} grados.
     */
    public static Item enAsiento(FormasCelula.Estado e, int k, double u, Forma f) {
        // Six seats 60° apart; e.giro is in degrees.
        double a = Math.toRadians(60 * k + e.giro);
        // Radial hacia fuera; el asiento 0 con el palet sin girar mira a +Z.
        double[] fuera = { Math.sin(a), 0, Math.cos(a) };
        double th = Math.toRadians(GeometriaCelula.UNION_INCLINACION * u);
        // Centro de la cara que apoya: (radial, altura sobre la cara de los asientos).
        double[] apoyo = GeometriaCelula.ingrediente(u, f.lado());
        // At u = 0, arriba = -fuera (towards the axis) and normal = (0, -1, 0), which is the lying
        // pose. As th grows, both tilt up together.
        double[] arriba = suma(mul(fuera, -Math.cos(th)), new double[] { 0, -Math.sin(th), 0 });
        double[] normal = suma(mul(fuera, Math.sin(th)), new double[] { 0, -Math.cos(th), 0 });
        double[] base = suma(mul(fuera, apoyo[0]),
                new double[] { 0, e.elev + GeometriaCelula.ASIENTO_CARA + apoyo[1], 0 });
        // El centro queda medio grosor por encima de la cara que apoya.
        return new Item(Portador.ASIENTO, suma(base, mul(normal, -f.grosor() / 2)), arriba, normal);
    }

    /**
     * El ítem {@code k} en el nicho de su cartucho. Si es el cartucho servido, sale con la
     * lanzadera ({@code salida}) y el gancho lo baja hacia la trampilla.
     */
    public static Item enNicho(FormasCelula.Estado e, int k, Forma f) {
        // The centre sits half a thickness above the niche floor.
        double y = GeometriaCelula.NICHO_SUELO + f.grosor() / 2;
        double z = GeometriaCelula.NICHO_Z;
        if (e.cartucho == k) {
            y -= e.gancho * GeometriaCelula.GANCHO_SUBE;
            z -= e.salida * GeometriaCelula.CARTUCHO_SALE;
        }
        return new Item(Portador.NICHO, new double[] { GeometriaCelula.cartuchoX(k), y, z },
                ARRIBA_TUMBADO.clone(), NORMAL_TUMBADO.clone());
    }

    // --- El recorrido de un ingrediente ---

    /**
     * Dónde está el ingrediente {@code j} en el paso del contexto: los que aún no se han cogido,
     * en su nicho; el que se coge, por el camino nicho → lanzadera → puerto → pinza → asiento;
     * los ya cogidos, en su asiento con lo que lleven de unión.
     */
    public static Item ingrediente(GuionCelula.Contexto c, FormasCelula.Estado e, double[] union, int j, Forma f) {
        // Entries missing from union count as 0, resting on the seat.
        double u = j < union.length ? union[j] : 0;
        if (c.paso() == PasoCelula.PREPARAR) {
            return enNicho(e, j, f);
        }
        if (c.paso() != PasoCelula.COGER) {
            // Fuera de COGER, k cuenta los ya cogidos.
            return j < c.k() ? enAsiento(e, j, u, f) : enNicho(e, j, f);
        }
        if (j < c.k()) {
            return enAsiento(e, j, u, f);
        }
        if (j > c.k()) {
            return enNicho(e, j, f);
        }
        double t = c.t();
        if (t < GuionCelula.T_CAE) {
            return enNicho(e, j, f);
        }
        // The latest time window is checked first, so each branch only sees the times before it.
        if (t >= GuionCelula.T_SUELTA) {
            return enAsiento(e, j, u, f);
        }
        if (t >= GuionCelula.T_AGARRA) {
            // En la pinza: la punta del brazo A va por el centro del ítem.
            double[] punta = BrazoCelula.puntos(0, e.brazo[0])[3];
            return new Item(Portador.PINZA, punta, ARRIBA_TUMBADO.clone(), NORMAL_TUMBADO.clone());
        }
        // Cae desde el gancho bajado hasta la lanzadera, enrasada con la cara alta del puerto.
        double alto = GeometriaCelula.NICHO_SUELO - GeometriaCelula.GANCHO_BAJO_TRAMPILLA * GeometriaCelula.GANCHO_SUBE
                + f.grosor() / 2;
        double s = t - GuionCelula.T_CAE;
        // Free fall from alto, stopped at PALA_Y. Example: 0.5 s after T_CAE it has dropped 160 ·
        // 0.25 / 2 = 20 px.
        double y = Math.max(GeometriaCelula.PALA_Y, alto - CAIDA * s * s / 2);
        // La pala lo empuja desde la boca del cartucho hasta el centro del puerto.
        double empuje = GuionCelula.rampa(t, GuionCelula.T_PALA, GuionCelula.T_PALA + 0.3);
        double z = GeometriaCelula.PALA_Z + (GuionCelula.zPuerto(f) - GeometriaCelula.PALA_Z) * empuje;
        // It follows the shuttle's x until T_PALA, then sits on the port's axis.
        double x = t < GuionCelula.T_PALA ? e.lanzaderaX : 0;
        // It counts as on the port as soon as the push has begun.
        return new Item(empuje > 0 ? Portador.PUERTO : Portador.LANZADERA, new double[] { x, y, z },
                ARRIBA_TUMBADO.clone(), NORMAL_TUMBADO.clone());
    }

    // --- Las uniones ---

    /**
     * Avanza la animación de cada unión (0..1) hacia lo que pide el guion: 0 vuelve al asiento;
     * 1 acaba de entrar; 0.5 (a medias) sigue al pie del brazo B mientras la herramienta está
     * fuera, sin retroceder nunca.
     */
    public static void uniones(Objetivo objetivo, FormasCelula.Estado estado, double herramienta, double[] union,
            Forma[] formas, double dt) {
        double[] punta = BrazoCelula.puntos(1, estado.brazo[1])[3];
        // Frame-rate independent easing. Example: dt = 1/20 closes 1 - e^-0.6 ≈ 45% of the gap.
        double k = 1 - Math.exp(-dt * 12);
        for (int j = 0; j < union.length; j++) {
            double obj = objetivo.union[j];
            if (obj <= 0) {
                // A target of 0 snaps straight back with no easing.
                union[j] = 0;
            } else if (obj >= 1) {
                union[j] += (1 - union[j]) * k;
            } else if (herramienta > 0.5) {
                Forma f = j < formas.length && formas[j] != null ? formas[j] : Forma.PLANO;
                // max makes the union never go back while following the foot.
                union[j] = Math.max(union[j], empujado(punta, estado.elev, f));
            }
        }
    }

    /**
     * Cuánto ha empujado el pie con la punta en {@code punta}: la fracción del recorrido del
     * guion ({@link GuionCelula#pieToca}, medido con el plato a 20) más cercana a la punta.
     */
    private static double empujado(double[] punta, double elev, Forma f) {
        // Shifts the tip to the frame where the plate is at 20, the one pieToca is measured in.
        double y = punta[1] - (elev - 20), z = punta[2];
        double mejor = 0, dMejor = Double.MAX_VALUE;
        // 49 samples from u = 0 to 1 in steps of 1/48, so the result moves in those steps.
        for (int i = 0; i <= MUESTRAS_PIE; i++) {
            double u = i / (double) MUESTRAS_PIE;
            double[] p = GuionCelula.pieToca(u, f);
            // Only the y and z of the path are compared; x does not count.
            double d = (p[0] - y) * (p[0] - y) + (p[1] - z) * (p[1] - z);
            if (d < dMejor) {
                dMejor = d;
                mejor = u;
            }
        }
        return mejor;
    }

    // --- El láser ---

    /**
     * Distancia a lo largo de {@code dir} (unitaria) desde {@code origen} hasta el primero de los
     * {@code n} ítems que toca, dejando su índice en {@code quien[0]}; sin ítem, hasta la cara de
     * los asientos ({@code elev} + {@code ASIENTO_CARA}) y {@code quien[0] = -1}.
     */
    public static double rayo(double[] origen, double[] dir, Item[] items, Forma[] formas, double elev, int n,
            int[] quien) {
        quien[0] = -1;
        double suelo = elev + GeometriaCelula.ASIENTO_CARA;
        // A downward ray stops at the seat face, or at 0 if the origin is already below it. Any
        // other ray reaches ALCANCE.
        double mejor = dir[1] < -1e-9 ? Math.max(0, (suelo - origen[1]) / dir[1]) : ALCANCE;
        for (int j = 0; j < Math.min(n, items.length); j++) {
            Item it = items[j];
            if (it == null) {
                continue;
            }
            Forma f = j < formas.length && formas[j] != null ? formas[j] : Forma.PLANO;
            double d = caja(origen, dir, it, f);
            // Strict < keeps the lower index on a tie.
            if (d >= 0 && d < mejor) {
                mejor = d;
                quien[0] = j;
            }
        }
        return mejor;
    }

    /** Corte del rayo con la caja del ítem (método de las láminas); -1 si no la toca. */
    private static double caja(double[] origen, double[] dir, Item it, Forma f) {
        double[][] ejes = { it.derecha(), it.arriba(), it.normal() };
        // Half-sizes: lado along derecha and arriba, grosor along normal.
        double[] medio = { f.lado() / 2, f.lado() / 2, f.grosor() / 2 };
        double[] rel = resta(origen, it.centro());
        double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            double o = dot(rel, ejes[i]), d = dot(dir, ejes[i]);
            if (Math.abs(d) < 1e-12) {
                // Paralelo a esta lámina: o está entre sus caras o no hay corte.
                if (Math.abs(o) > medio[i]) {
                    return -1;
                }
                continue;
            }
            // Where the ray enters and leaves this slab. t0 keeps the latest entry and t1 the
            // earliest exit.
            double a = (-medio[i] - o) / d, b = (medio[i] - o) / d;
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
        }
        // A miss when the exit comes before the entry, or when the box lies wholly behind the
        // origin.
        if (t1 < Math.max(t0, 0)) {
            return -1;
        }
        // Con el origen dentro de la caja, el corte es inmediato.
        return Math.max(t0, 0);
    }
}
