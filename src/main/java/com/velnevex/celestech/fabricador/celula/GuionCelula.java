package com.velnevex.celestech.fabricador.celula;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * El guion de fabricación: la secuencia de poses de los dos brazos y del resto de la fábrica a
 * lo largo de un ensamblaje.
 */
public final class GuionCelula {

    /**
     * Carriage x of the ready poses LISTO_A and LISTO_B; they must match the values passed to
     * resolverOError.
     */
    static final double LISTO_A_X = -7, LISTO_B_X = 7;

    private GuionCelula() {
    }

    /**
     * Lo que el guion necesita saber de la fase: paso, tiempo dentro de ella, pieza actual
     * {@code k}, número de piezas {@code n}, si entra o sale del garaje, el cajón de entrega,
     * la forma que se coge y la forma que se une.
     */
    public record Contexto(PasoCelula paso, double t, int k, int n, boolean entrar, boolean salir, int cajon,
            ItemsCelula.Forma forma, ItemsCelula.Forma une) {
        /**
         * Without a shape, both picking and joining use PLANO.
         */
        public Contexto(PasoCelula paso, double t, int k, int n, boolean entrar, boolean salir, int cajon) {
            this(paso, t, k, n, entrar, salir, cajon, ItemsCelula.Forma.PLANO, ItemsCelula.Forma.PLANO);
        }

        public Contexto(PasoCelula paso, double t, int k, int n, boolean entrar, boolean salir, int cajon,
                ItemsCelula.Forma forma) {
            // Picks and joins the same shape.
            this(paso, t, k, n, entrar, salir, cajon, forma, forma);
        }
    }

    /** Pose de espera del brazo A. */
    static final BrazoCelula.Pose LISTO_A =
        BrazoCelula.resolverOError(0, -7.0, 30.0, 8.0, -180.0);

    /** Pose de espera del brazo B. */
    static final BrazoCelula.Pose LISTO_B =
        BrazoCelula.resolverOError(1, 7.0, 30.0, -8.0, 180.0);

    // --- Instantes del guion (segundos de fase) ---
    public static final double T_CAE = 1.0;
    /**
     * Script instants referenced elsewhere; the picking times in coger() depend on T_AGARRA and
     * T_SUELTA.
     */
    public static final double T_PALA = 2.0;
    public static final double T_PUERTO = 2.55;

    public static final double T_AGARRA = 3.65;
    public static final double T_SUELTA = 5.7;

    /** Lo que tarda la pinza en cerrar o abrir. */
    static final double PINZA_S = 0.14;

    /** Tiempo de cada tramo de acercamiento del brazo. */
    static final double ACERCAR = 0.25;

    /** Tiempo de asentar la pieza antes de cerrar o soltar. */
    static final double ASENTAR = 0.35;

    /** Si a2 pasa de 60°, le resta una vuelta para que el codo vaya por debajo. */
    static BrazoCelula.Pose porDebajo(BrazoCelula.Pose p) {
        // Subtracting 360 keeps the same geometric angle but changes the direction of
        // interpolation, so lerp takes the elbow under instead of over.
        return p.a2() > 60 ? new BrazoCelula.Pose(p.carro(), p.a1(), p.a2() - 360, p.a3()) : p;
    }

    // --- El puerto y el asiento, para cualquier forma ---
    /** Profundidad del agarre en el puerto según el lado de la forma. */
    static double zPuerto(ItemsCelula.Forma f) {
        // Simplifies to 19.55 - lado/2: the wider the shape, the shallower the grip; for lado 1 it
        // is 19.05.
        return 21.5 - (21.0 + f.lado() / 2 - 19.05);
    }

    /** Altura del asiento para la forma. */
    static double yAsiento(ItemsCelula.Forma f) { return 20.7 + f.grosor() / 2; }

    /** Pose en el puerto, {@code sobre} por encima; negativo es la pose de paso alta. */
    static BrazoCelula.Pose puerto(ItemsCelula.Forma f, double sobre) {
        return porDebajo(BrazoCelula.resolverOError(0, 0,
            sobre < 0 ? 25.0 : 19.05 + sobre, zPuerto(f), -180.0));
    }

    /** Pose en el asiento, {@code sobre} por encima; negativo es la pose de paso alta. */
    static BrazoCelula.Pose asiento(ItemsCelula.Forma f, double sobre) {
        return BrazoCelula.resolverOError(0, 0, sobre < 0 ? 30.0 : yAsiento(f) + sobre,
            4.5, -180.0);
    }

    static final BrazoCelula.Pose PUERTO_ARR = puerto(ItemsCelula.Forma.PLANO, -1);

    static final BrazoCelula.Pose ASIENTO_ARR = asiento(ItemsCelula.Forma.PLANO, -1);

    /** La contrapunta por encima de la pieza. */
    static final BrazoCelula.Pose CONTRAPUNTA_ARR =
        BrazoCelula.resolverOError(0, 0, 25.2, 0, -180.0);

    /** La contrapunta apoyada en la pieza. */
    static final BrazoCelula.Pose CONTRAPUNTA =
        BrazoCelula.resolverOError(0, 0, 21.2, 0, -180.0);

    /** Ángulo de la muñeca con el pie. */
    static final double PIE_A3 = 130;

    /** Ángulo de la muñeca con el láser. */
    static final double LASER_A3 = 150;

    /** Distancia de la punta del pie al borde de la pieza. */
    static final double PIE_TOCA = 0.4;

    /**
     * Punto (y, z) donde el pie toca el canto de la pieza en el asiento, para la fracción
     * {@code u} de su recorrido.
     */
    static double[] pieToca(double u, ItemsCelula.Forma f) {
        FormasCelula.Estado e = new FormasCelula.Estado();
        e.elev = 20;
        e.giro = 180;
        ItemsCelula.Item it = ItemsCelula.enAsiento(e, 0, u, f);
        double[] borde = ItemsCelula.suma(ItemsCelula.suma(it.centro(),
            ItemsCelula.mul(it.arriba(), -f.lado() / 2)),
            ItemsCelula.mul(it.normal(), -f.grosor() / 2));
        double a = Math.toRadians(PIE_A3);
        return new double[]{borde[1] + PIE_TOCA * Math.sin(a), borde[2] - PIE_TOCA * Math.cos(a)};
    }

    /** Punto (y, z) sobre la cara inclinada 30° de la pieza, a la distancia {@code r}. */
    static double[] cara(double r, ItemsCelula.Forma f) {
        double th = Math.toRadians(30);
        // Distance along the 30° face for radial distance r, corrected by the thickness so the
        // point falls on the upper face.
        double a = (r - 1.4 + f.grosor() * Math.sin(th)) / Math.cos(th);
        return new double[]{20.7 + a * Math.sin(th) + f.grosor() * Math.cos(th), -r};
    }

    /** Pose que deja la muñeca a {@code dist} del punto {@code p}, en la dirección de {@code a3}. */
    static BrazoCelula.Pose antes(int brazo, double x, double[] p, double a3, double dist) {
        double a = Math.toRadians(a3);
        return BrazoCelula.resolverOError(brazo, x,
            p[0] - dist * Math.cos(a), p[1] - dist * Math.sin(a), a3);
    }

    /** Las poses del brazo B para unir una pieza de una forma; {@code costura} es la amplitud del cosido. */
    record Une(BrazoCelula.Pose arr, BrazoCelula.Pose toca, BrazoCelula.Pose empuja,
               BrazoCelula.Pose suelta, BrazoCelula.Pose cose, BrazoCelula.Pose coseArr,
               BrazoCelula.Pose prensa, BrazoCelula.Pose prensaArr, BrazoCelula.Pose prensaMedio,
               double costura) { }

    /** Caché de poses por forma, para no repetir la cinemática inversa. */
    private static final Map<ItemsCelula.Forma, Une> UNE = new ConcurrentHashMap<>();
    static final double LASER_DIST = 1.3;
    static final double COSTURA = 0.8;

    static Une une(ItemsCelula.Forma f) {
        // computeIfAbsent computes each shape once even with concurrent threads; Forma must have
        // stable equals/hashCode to be a key.
        return UNE.computeIfAbsent(f, GuionCelula::calcularUne);
    }

    private static Une calcularUne(ItemsCelula.Forma f) {
        double[] toca = pieToca(0, f);
        double[] empuja = pieToca(1, f);
        double[] cose = cara(1.75, f);
        double prensaY = cara(1.4 + f.lado() * Math.cos(Math.toRadians(30)), f)[0];
        return new Une(
            antes(1, 0, new double[]{toca[0] + 1.2, toca[1]}, PIE_A3, 1.5),
            antes(1, 0, toca, PIE_A3, 0.05),
            antes(1, 0, empuja, PIE_A3, 0),
            antes(1, 0, new double[]{empuja[0] + 0.6, empuja[1]}, PIE_A3, 1.2),
            antes(1, 0, cose, LASER_A3, LASER_DIST),
            antes(1, 0, new double[]{cose[0] + 1.5, cose[1]}, LASER_A3, 2.8),
            BrazoCelula.resolverOError(1, 0, prensaY, PRENSA_Z, 180),
            BrazoCelula.resolverOError(1, 0, prensaY + 3.0, PRENSA_Z, 180),
            BrazoCelula.resolverOError(1, 0, prensaY + 1.2, PRENSA_Z, 180),
            // La costura no pasa del borde de la forma.
            Math.min(COSTURA, f.lado() / 2 - 0.15));
    }

    // --- Soldadura: el brazo A sujeta con la contrapunta; el B lleva el láser ---
    static final double[] SOLDA_P = cara(1.7, ItemsCelula.Forma.PLANO);
    static final double SOLDA_A3 = 135,
        SOLDA_DIST = 1.8;
    /**
     * Depends on SOLDA_P, SOLDA_A3 and SOLDA_DIST declared above; static initialisation order
     * matters.
     */
    static final BrazoCelula.Pose SOLDA = antes(1, 0, SOLDA_P, SOLDA_A3, SOLDA_DIST),
        SOLDA_ARR = antes(1, 0, new double[]{SOLDA_P[0] + 2.5, SOLDA_P[1]}, SOLDA_A3, SOLDA_DIST + 1.5);

    /** Profundidad de la prensa. */
    static final double PRENSA_Z = -4.0;

    // --- Las jornadas de garaje ---
    public static final double SALIR = 1.4;
    public static final double ENTRAR = 1.2;
    public static final double U_EMPUJA = 1.05;
    public static final double U_EMPUJADO = 1.55;
    public static final double U_COSE = 2.85;
    /**
     * Duration of a joining pass; it matches the last segment of unir() (giro to LISTO_B at 3.7).
     */
    public static final double UNIR_S = 3.7;

    static final double GIRO_B = 0.55;

    /** Pose alzada del brazo en el carro {@code x}. */
    static BrazoCelula.Pose alzado(int brazo, double x) {
        double s = brazo == 0 ? 1 : -1;
        return new BrazoCelula.Pose(x, s * 30, -s * 15, brazo == 0 ? -180.0 : 180.0);
    }

    /** Posición del carro de espera de cada brazo. */
    static double xListo(int i) {
        return i == 0 ? LISTO_A_X : LISTO_B_X;
    }

    static BrazoCelula.Pose listo(int i) {
        return i == 0 ? LISTO_A : LISTO_B;
    }

    /** Las referencias de la celda para el instante del contexto. */
    public static Objetivo objetivo(Contexto c) {
        Objetivo guion = new Objetivo();
        double t = c.t();
        switch (c.paso()) {
            case PREPARAR -> {
                saleDelGaraje(guion, t);
                guion.elev = 14 + 6 * rampa(t, 0.4, 1.7);
                guion.campo = rampa(t, 0.6, 1.8);
            }
            case COGER -> coger(guion, t, c.k(), c.forma(), c.une());
            case SOLDAR -> soldar(guion, t);
            case ENSAMBLAR -> ensamblar(guion, t, une(c.une()));
            case CALIBRAR, CARGAR -> enGaraje(guion, t, c.paso(), c.entrar(), c.salir());
            case ENTREGAR -> entregar(guion, t, c.cajon());
            case UNIR -> unirUltimo(guion, t, c.n(), c.une());
            default -> { }
        }
        // Runs after the step so that the joint in progress, set by unir(), is not overwritten.
        uniones(guion, c.paso(), c.k(), c.n());
        return guion;
    }

    private static void uniones(Objetivo guion, PasoCelula paso, int k, int n) {
        // Mientras se coge o se une una pieza, la pieza va más baja.
        guion.piezaAlto = (paso == PasoCelula.PREPARAR || paso == PasoCelula.COGER || paso == PasoCelula.UNIR)
            ? 2.6 : 3.0;
        // La unión en curso la lleva unir(); aquí no se toca.
        int ahora = paso == PasoCelula.COGER ? k - 1 : paso == PasoCelula.UNIR ? n - 1 : -1;
        // union has 6 slots; pieces beyond the sixth are not shown.
        for (int j = 0; j < Math.min(n, 6); j++) {
            if (j != ahora) {
                guion.union[j] = switch (paso) {
                    case PREPARAR -> 0;
                    case COGER -> j < k - 1 ? 1 : 0;
                    case UNIR -> j < n - 1 ? 1 : 0;
                    default -> 1;
                };
            }
        }
    }

    /** Giro del plato (grados) para la pieza {@code k}. */
    static double giroAsiento(int k) {
        // 300° per piece equals -60°, so consecutive pieces sit in seats 60° apart.
        return 300.0 * k;
    }

    /** Los dos brazos vuelven de la pose de espera al garaje y la compuerta se abre y cierra. */
    static void entraAlGaraje(Objetivo guion, double t) {
        for (int i = 0; i < 2; i++) {
            guion.brazo[i] = pista(t, new double[]{0, .5, 0.9}, listo(i),
                BrazoCelula.plegado(i, xListo(i)), BrazoCelula.aparcado(i));
            guion.puerta[i] = rampa(t, 0.3, 0.55) * (1 - rampa(t, 0.9, 1.2));
        }
    }

    /** Los dos brazos salen del garaje y se alzan a su pose de espera. */
    static void saleDelGaraje(Objetivo guion, double t) {
        for (int i = 0; i < 2; i++) {
            guion.brazo[i] = pista(t, new double[]{.1, .4, 1.0, 1.5},
                BrazoCelula.aparcado(i), BrazoCelula.aparcado(i),
                BrazoCelula.plegado(i, xListo(i)), listo(i));
            guion.puerta[i] = rampa(t, 0.0, 0.3) * (1 - rampa(t, 0.9, 1.2));
        }
    }

    /**
     * Fase con los brazos en el garaje: CALIBRAR sube y baja el halo con dos vueltas del plato;
     * CARGAR enciende las bobinas con una vuelta.
     */
    private static void enGaraje(Objetivo guion, double t, PasoCelula paso, boolean entrar, boolean salir) {
        double periodo = paso.segundos();
        guion.elev = 20;
        guion.campo = 0.5;
        double in = 0.1, out = periodo - 0.1;
        for (int i = 0; i < 2; i++) {
            guion.brazo[i] = BrazoCelula.aparcado(i);
        }
        if (entrar) {
            in = 1.3;
            if (t < 1.25) {
                entraAlGaraje(guion, t);
            }
        }
        if (salir) {
            // On leaving, the final SALIR seconds are kept for saleDelGaraje; it starts 0.05 early
            // so there is no jump at the boundary.
            out = periodo - SALIR - 0.1;
            if (t > periodo - SALIR - 0.05) {
                saleDelGaraje(guion, t - (periodo - SALIR));
            }
        }
        // Fraction 0..1 of useful time between in and out; clamped so the spin and the halo stay
        // still outside it.
        double in01 = Math.max(0, Math.min(1, (t - in) / (out - in)));
        if (paso == PasoCelula.CALIBRAR) {
            double rise = rampa(in01, 0.0, 0.12), up = rampa(in01, 0.12, 0.55),
                down = rampa(in01, 0.55, 0.85), dash = rampa(in01, 0.85, 1.0);
            guion.halo = 14 + 9 * rise + 11 * up - 10 * down - 10 * dash;
            guion.giroRelativo = true;
            guion.giro = 720 * in01;
        } else {
            guion.bobinas = rampa(in01, 0.0, 0.25) * (1 - rampa(in01, 0.8, 1.0));
            guion.giroRelativo = true;
            guion.giro = 360 * in01;
        }
    }

    private static void coger(Objetivo guion, double t, int k, ItemsCelula.Forma forma, ItemsCelula.Forma une) {
        // Cartridge cycles every 6 pieces.
        int cart = k % 6;
        // Mientras A coge la pieza k, B une la anterior.
        if (k >= 1) {
            unir(guion, t, k - 1, une);
        } else {
            guion.brazo[1] = LISTO_B;
        }
        double grab = T_AGARRA, stow = T_SUELTA;
        // A va al puerto, agarra la pieza, la lleva al asiento y la suelta.
        guion.brazo[0] = recorrido(0, t, LISTO_A,
            0,
            giro(1.2, puerto(forma, -1)), giro(2.65, puerto(forma, -1)),
            recta(grab - PINZA_S - ASENTAR - ACERCAR, puerto(forma, 1.2)),
            recta(grab - PINZA_S - ASENTAR, puerto(forma, 0)),
            recta(grab + 0.05, puerto(forma, 0)),
            recta(grab + 0.3, puerto(forma, 1.2)),
            recta(grab + 0.5, puerto(forma, -1)),
            giro(stow - ASENTAR - ACERCAR - ACERCAR, asiento(forma, -1)),
            recta(stow - ASENTAR - ACERCAR, asiento(forma, 1.2)),
            recta(stow - ASENTAR, asiento(forma, 0)),
            recta(stow + PINZA_S + 0.06, asiento(forma, 0)),
            recta(stow + 0.4, asiento(forma, 1.2)),
            recta(stow + 0.6, asiento(forma, -1)),
            giro(stow + 1.0, LISTO_A)
        );
        guion.pinza = rampa(t, grab - PINZA_S, grab) * (1 - rampa(t, stow, stow + PINZA_S));
        guion.elev = 20;
        // El plato vuelve del giro de la unión anterior y luego pasa al asiento de esta pieza.
        double antes = k >= 1 ? giroAsiento(k - 1) + 180 : giroAsiento(0), este = giroAsiento(k);
        guion.giro = k >= 1 ? pistaD(t, new double[]{0, 0.55, 3.75, 4.55}, antes - 180, antes, antes, este) : este;
        guion.giroRelativo = false;
        guion.campo = 0.3;

        // La lanzadera trae el cartucho y vuelve.
        guion.cartucho = cart;
        double cx = GeometriaCelula.cartuchoX(cart);
        guion.lanzaderaX = pistaD(t, new double[]{0, .5, 1.45, 1.95}, 0, cx, cx, 0);
        guion.salida = rampa(t, 0.15, 0.45) * (1 - rampa(t, 1.35, 1.6));

        guion.gancho = pistaD(t, new double[]{0, .45, .72, 1.12, 1.4},
            0, 0, 0.9019607843137258, 0.9019607843137258, 0);
        guion.trampilla = rampa(t, 0.87, 0.95) * (1 - rampa(t, 1.42, 1.54));

        guion.puerto = rampa(t, 1.45, 1.85) * (1 - rampa(t, grab + 0.4, grab + 0.8));
        guion.puertoAlto = 19.05 - forma.grosor() / 2;
        guion.pala = rampa(t, T_PALA, 2.3) * (1 - rampa(t, 2.57, 2.8499999999999996));
    }

    /**
     * Une la pieza {@code k} con el brazo B: la empuja con el pie, la suelta y la cose con el
     * láser de un lado al otro. {@code t} dentro de la fase.
     */
    static void unir(Objetivo guion, double t, int k, ItemsCelula.Forma forma) {
        Une pose = une(forma);
        guion.brazo[1] = recorrido(1, t, LISTO_B,
            0,
            giro(0.5, pose.arr()),
            recta(0.82, pose.toca()),
            recta(1.05, pose.toca()),
            recta(1.55, pose.empuja()),
            recta(1.85, pose.empuja()),
            recta(2.0300000000000002, pose.suelta()),
            giro(2.33, carro(pose.coseArr(), -pose.costura())),
            recta(2.5500000000000003, carro(pose.cose(), -pose.costura())),
            recta(2.85, carro(pose.cose(), -pose.costura())),
            recta(3.3000000000000003, carro(pose.cose(), pose.costura())),
            recta(3.35, carro(pose.cose(), pose.costura())),
            recta(3.5300000000000002, carro(pose.coseArr(), pose.costura())),
            giro(3.7, LISTO_B)
        );
        guion.herramienta = rampa(t, 0.0, 0.3) * (1 - rampa(t, 2.0300000000000002, 2.23));
        // El láser se enciende mientras cose.
        guion.laser = (0.15 * rampa(t, 2.75, 2.81) + 0.85 * rampa(t, 2.8200000000000003, 2.85)) * (1 - rampa(t, 3.31, 3.35));
        // Only the first 6 pieces have a joint indicator; k outside the range is ignored.
        if (k >= 0 && k < 6) {
            guion.union[k] = t < 0.90 ? 0.0 : t < 1.85 ? 0.5 : 1.0;
        }
    }

    /** Une la última pieza y gira el plato media vuelta. */
    private static void unirUltimo(Objetivo guion, double t, int n, ItemsCelula.Forma forma) {
        guion.brazo[0] = LISTO_A;
        unir(guion, t, n - 1, forma);
        guion.elev = 20;
        // With n = 0 it uses seat 0 instead of a negative index.
        double ultimo = giroAsiento(Math.max(0, n - 1));
        guion.giro = pistaD(t, new double[]{0, 0.55}, ultimo, ultimo + 180);
        guion.giroRelativo = false;
        guion.campo = 0.3;
    }

    /** La pose {@code p} con el carro en {@code x}, sin mover sus ángulos. */
    static BrazoCelula.Pose carro(BrazoCelula.Pose p, double x) {
        return new BrazoCelula.Pose(x, p.a1(), p.a2(), p.a3());
    }

    /** Las poses de la soldadura; {@code t} dentro de la fase. */
    private static void soldar(Objetivo guion, double t) {
        guion.elev = 20;
        guion.campo = 0.6;
        // A: contrapunta.
        guion.brazo[0] = recorrido(0, t, LISTO_A,
            0, giro(0.45, CONTRAPUNTA_ARR), recta(0.8, CONTRAPUNTA),
            recta(2.35, CONTRAPUNTA), recta(2.6, CONTRAPUNTA_ARR), giro(2.8, LISTO_A));
        guion.pinza = rampa(t, 0.35, 0.5) * (1 - rampa(t, 2.35, 2.5));
        // B: láser.
        guion.brazo[1] = recorrido(1, t, LISTO_B,
            0, giro(0.45, SOLDA_ARR), recta(0.78, SOLDA), recta(2.30, SOLDA),
            recta(2.55, SOLDA_ARR), giro(2.8, LISTO_B));
        guion.herramienta = 0;
        guion.laser = (0.15 * rampa(t, 0.95, 1.0) + 0.85 * rampa(t, 1.05, 1.1)) * (1 - rampa(t, 2.2, 2.26));
        // El plato da una vuelta mientras suelda.
        guion.giroRelativo = true;
        guion.giro = 360 * rampa(t, 1.1, 2.2);
    }

    /** Las poses del ensamblado; {@code t} dentro de la fase. */
    private static void ensamblar(Objetivo guion, double t, Une pose) {
        guion.elev = 20;
        guion.campo = 0.6;
        // A: contrapunta.
        guion.brazo[0] = pista(t, new double[]{0, .45, .75, 1.75, 2.05, 2.4},
            LISTO_A, CONTRAPUNTA_ARR, CONTRAPUNTA, CONTRAPUNTA, CONTRAPUNTA_ARR, LISTO_A);
        guion.pinza = rampa(t, 0.35, 0.5) * (1 - rampa(t, 1.80, 1.95));

        // B: prensa, con un alivio a medio camino.
        guion.brazo[1] = pista(t, new double[]{0, .55, .85, .95, 1.10, 1.30, 1.45, 1.80, 2.40},
            LISTO_B, pose.prensaArr(), pose.prensa(), pose.prensa(), pose.prensaMedio(),
            pose.prensa(), pose.prensa(), pose.prensaArr(), LISTO_B);
        guion.herramienta = rampa(t, 0.1, 0.5);
        guion.giroRelativo = true;
    }

    /** La entrega: baja el plato y abre el cajón de destino. */
    private static void entregar(Objetivo guion, double t, int cajon) {
        guion.brazo[0] = LISTO_A;
        guion.brazo[1] = LISTO_B;
        guion.campo = rampa(t, 0.05, 0.5) * (1 - rampa(t, 1.75, 2.05));
        guion.elev = pistaD(t, new double[]{0, 2.05, 2.75, 3.3, 4}, 20, 20, 8, 8, 14);
        guion.giroRelativo = true;
        // floorMod keeps the index within 0..2 even with a negative or larger drawer.
        guion.cajon[Math.floorMod(cajon, 3)] =
            rampa(t, 2.9, 3.3) * (1 - rampa(t, 3.6, 3.95));
    }

    // --- Interpolación: rampa S y pistas por tramo ---

    /** Rampa S suave de 0 a 1 entre {@code a} y {@code b}. */
    static double rampa(double t, double a, double b) {
        double x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        // Smootherstep 6x^5 - 15x^4 + 10x^3, whose first and second derivatives are zero at both
        // ends, so chained segments meet without a jump in speed; x is clamped, so values outside
        // [a, b] give exactly 0 or 1.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }
    /**
     * Tramo de un recorrido: hasta {@code t1} llega a {@code pose}, interpolando en ángulos
     * ({@code giro}) o con la punta en línea recta ({@code recta}).
     */
    record Tramo(double t1, BrazoCelula.Pose pose, boolean recta) { }
    static Tramo giro(double t1, BrazoCelula.Pose p) { return new Tramo(t1, p, false); }
    static Tramo recta(double t1, BrazoCelula.Pose p) { return new Tramo(t1, p, true); }

    /**
     * Segments must have increasing t1 greater than t0.
     */
    static BrazoCelula.Pose recorrido(int brazo, double t, BrazoCelula.Pose inicio, double t0, Tramo... tramos) {
        BrazoCelula.Pose a = inicio;
        double ta = t0;
        // Before t0 the start pose holds; after the last segment the last pose holds, so t outside
        // the script never leaves the defined range.
        if (t <= t0) {
            return inicio;
        }
        for (Tramo tr : tramos) {
            if (t <= tr.t1()) {
                double u = rampa(t, ta, tr.t1());
                BrazoCelula.Pose b = tr.pose();
                if (!tr.recta()) {
                    return a.lerp(b, u);
                }
                double[] p = BrazoCelula.puntos(brazo, a)[3], q = BrazoCelula.puntos(brazo, b)[3];
                BrazoCelula.Pose r = BrazoCelula.resolver(brazo,
                    a.carro() + (b.carro() - a.carro()) * u,
                    p[1] + (q[1] - p[1]) * u, p[2] + (q[2] - p[2]) * u,
                    a.a3() + (b.a3() - a.a3()) * u);
                // If inverse kinematics has no solution for the intermediate point, the segment
                // falls back to joint interpolation instead of failing.
                if (r == null) {
                    return a.lerp(b, u);
                }
                // Ajusta a2 en vueltas enteras para quedar junto al destino.
                double vueltas = Math.round((b.a2() - r.a2()) / 360.0) * 360.0;
                return new BrazoCelula.Pose(r.carro(), r.a1(), r.a2() + vueltas, r.a3());
            }
            // A finished segment becomes the start of the next, so each segment interpolates from
            // the previous segment's end pose, not from inicio.
            a = tr.pose();
            ta = tr.t1();
        }
        return a;
    }

    /** Interpola poses entre los instantes {@code ts}. */
    static BrazoCelula.Pose pista(double t, double[] ts, BrazoCelula.Pose... ps) {
        // ts and ps must have equal length and increasing times; with t beyond the last instant
        // the last pose is returned.
        if (t <= ts[0]) {
            return ps[0];
        }
        for (int k = 1; k < ts.length; k++) {
            if (t <= ts[k]) {
                return ps[k - 1].lerp(ps[k], rampa(t, ts[k - 1], ts[k]));
            }
        }
        return ps[ps.length - 1];
    }
    /** Lo mismo para un escalar. */
    static double pistaD(double t, double[] ts, double... vs) {
        // Same contract as pista: vs has as many values as ts, and the value holds constant
        // outside the range.
        if (t <= ts[0]) {
            return vs[0];
        }
        for (int k = 1; k < ts.length; k++) {
            if (t <= ts[k]) {
                return vs[k - 1] + (vs[k] - vs[k - 1]) * rampa(t, ts[k - 1], ts[k]);
            }
        }
        return vs[vs.length - 1];
    }
}
