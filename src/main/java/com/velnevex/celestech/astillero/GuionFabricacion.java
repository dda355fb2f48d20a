package com.velnevex.celestech.astillero;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoublePredicate;

/**
 * Guion de la carga de un módulo: las piezas salen una a una en el carro,
 * el brazo o el gancho las encajan y el carro vuelve vacío por la siguiente.
 * Todo se guarda como pistas de movimiento y fases con sus instantes.
 */
public final class GuionFabricacion {

    public static final double EJE_Z            = 64;
    public static final double CIMA             = 178;   // techo del dique de trabajo
    public static final double CIMA_REPOSO      = 140;   // altura del gancho suelto
    public static final double MESA_Y           = 74;    // cara superior de la mesa
    public static final double CARRO_REPOSO     = -117;  // X del carro en el hangar
    public static final double PUERTA_X         = -76;
    public static final double ELEVAR_MAX       = 74;
    public static final double ELEVAR_TRABAJO   = 70;
    public static final double MORDAZA_REPOSO   = 20;    // mordaza abierta
    public static final double MEDIA_MESA       = 23;
    public static final double RADIO_BARRIDO    = 47.2;  // alcance del barrido del brazo

    // Velocidades canónicas.
    private static final double V_CARRO  = 40;
    private static final double V_GIRO   = Math.toRadians(40);
    private static final double V_TIJERA = 22;

    // Tiempos del montaje (s).
    private static final double T_PERSIANA = 2.0;
    private static final double T_MORDAZA  = 0.7;
    private static final double T_ENCAJE   = 1.2;
    private static final double T_GOLPE    = 0.25;
    private static final double T_PUNTEO   = 2.6;
    private static final double T_PINZAS   = 0.8;
    private static final double T_CIERRE   = 3.0;
    // Soldadura, enfriado e inspección se estiran con k.
    private static final double T_SOLDADURA = 10.0;
    private static final double T_ENFRIADO  = 2.5;
    private static final double T_INSPECCION = 8.0;
    private static final double T_COSTURA     = 9.0;   // cosido de una abertura de casco

    // Giro de la parte mientras se suelda una pieza apilada.
    public static final double GIRO_SOLDADURA = Math.toRadians(100);

    public static final double HOLGURA = 4.0;
    public static final double GOLPE   = 0.30;

    public enum Estado { HANGAR, CARRO, BRAZO, SENTADA }

    // Fases de seguimiento del guion.
    public record Fase(double t0, double t1, String clave, int pieza) {}
    public record Soldadura(int pieza, double t0, double t1, double g0, double g1, double i0, double i1) {}

    // Marcas que fija el guion de cada pieza.
    public static final class Marcas {
        public double carga  = Double.POSITIVE_INFINITY;  // la mordaza la coge en el carro
        public double salida = Double.POSITIVE_INFINITY;  // el carro sale del hangar
        public double encaje = Double.POSITIVE_INFINITY;  // encaja / queda colgada
        public double libre  = Double.POSITIVE_INFINITY;  // la mordaza suelta la pieza
        public double agarre = Double.POSITIVE_INFINITY;  // (1ª) el gancho la tiene
        // Destino del carro y giro de la parte para esta pieza.
        public double carroX;
        public double elevar;
        public double giro;
        public double brazo0 = Double.POSITIVE_INFINITY;  // el brazo la toma
        public double brazo1 = Double.POSITIVE_INFINITY;  // el brazo acaba con ella
        public double brazoSube;   // a dónde sube el brazo por esta pieza
    }

    // Las pistas del montaje.
    public final Mov.Pista gancho = new Mov.Pista(CIMA_REPOSO);
    public final Mov.Pista giro   = new Mov.Pista(0);
    public final Mov.Pista pinzas = new Mov.Pista(0);
    public final Mov.Pista carroX = new Mov.Pista(CARRO_REPOSO);
    public final Mov.Pista elevar = new Mov.Pista(0);
    public final Mov.Pista mordaza = new Mov.Pista(MORDAZA_REPOSO);
    public final Mov.Pista persiana = new Mov.Pista(0);   // 0 cerrada

    public final Marcas[] marcas;
    /** El módulo al que sirve. */
    public final int modulo;
    public final List<Fase> fases = new ArrayList<>();
    public final List<Soldadura> soldaduras = new ArrayList<>();
    public final double duracion;
    public final double cimaTrabajo;   // el techo que pide este módulo

    public final List<PiezasCohete.Pieza> piezas;
    private final Mov.Pista[] subeBrazo;
    // Cuánto rebasa la pieza la mesa (paneles; compuertas por puntos).
    private static final double PANEL_FUERA    = 8;
    private static final double COMPUERTA_FUERA = 26;
    private final Mov.Pista[] afueraBrazo;

    private static double fueraMesa(PiezasCohete.Pieza p) {
        if (p.ciclo() == PiezasCohete.Ciclo.PANEL) return PANEL_FUERA;
        if (p.ciclo() == PiezasCohete.Ciclo.LATERAL && p.junta() == PiezasCohete.Junta.PUNTOS) return COMPUERTA_FUERA;
        return 0;
    }

    /** Un guion por (módulo, duración en veintavos de segundo), calculado una vez. */
    private static final Map<Long, GuionFabricacion> CACHE = new ConcurrentHashMap<>();
    public static GuionFabricacion de(int m, double segundos) {
        // The key packs the module into the high 32 bits and the duration, rounded to twentieths
        // of a second, into the low bits; 12.34 s gives 247, so requests within 0.025 s of each
        // other share one script.
        long clave = ((long) m << 32) | Math.round(segundos * 20);
        return CACHE.computeIfAbsent(clave, k -> hacer(m, segundos));
    }

    /** Si la duración pedida es menor que la base, escala todo el guion;
     *  si no, busca por secante el k que estira las fases elásticas. */
    private static GuionFabricacion hacer(int m, double segundos) {
        GuionFabricacion base = new GuionFabricacion(m, 1.0, 1.0);
        // A shorter request cannot shrink the elastic phases below k = 1, so every time is scaled
        // instead; a 30 s base asked for 24 s runs at escala 0.8.
        if (segundos < base.duracion) {
            return new GuionFabricacion(m, 1.0, segundos / base.duracion);
        }
        double k0 = 1.0, d0 = base.duracion;
        // First guess assumes duration grows linearly with k through the elastic time: 10 s extra
        // over 20 s elastic gives k1 = 1.5.
        double k1 = 1.0 + (segundos - d0) / Math.max(1e-6, base.elastico);
        GuionFabricacion g = new GuionFabricacion(m, k1, 1.0);
        for (int n = 0; n < 6 && Math.abs(g.duracion - segundos) > 0.05; n++) {
            double den = g.duracion - d0;
            // Two equal durations would divide by zero in the secant step, so the search stops
            // with the current script.
            if (Math.abs(den) < 1e-6) break;
            double k2 = k1 + (segundos - g.duracion) * (k1 - k0) / den;
            // k is kept at 1 or above so elastic phases never run faster than their base time.
            k0 = k1; d0 = g.duracion; k1 = Math.max(1.0, k2);
            g = new GuionFabricacion(m, k1, 1.0);
        }
        return g;
    }

    private final double k;        // factor de estiramiento de las fases elásticas
    private final double escala;   // factor de tiempo de todo el guion
    private double elastico; // tiempo elástico acumulado con k = 1
    private double fin;

    private GuionFabricacion(int modulo, double k, double escala) {
        this.modulo = modulo;
        piezas = PiezasCohete.de(modulo);
        this.k = k;
        this.escala = escala;
        marcas = new Marcas[piezas.size()];
        subeBrazo = new Mov.Pista[piezas.size()];
        afueraBrazo = new Mov.Pista[piezas.size()];
        // El techo de trabajo es el mínimo que permiten las piezas no primeras.
        double cimaMod = PiezasCohete.cimaModulo(modulo);
        double c = CIMA;
        for (PiezasCohete.Pieza p : piezas) {
            if (p.ciclo() == PiezasCohete.Ciclo.PRIMERA) continue;
            // Each non-first piece lowers the ceiling by how far its base sits below the module
            // top, plus the arm lift it needs; the result never exceeds CIMA.
            c = Math.min(c, 144 + brazoSube(p, cimaMod) + (cimaMod - p.yBase()));
        }
        cimaTrabajo = c;
        for (int i = 0; i < marcas.length; i++) {
            marcas[i] = new Marcas();
            subeBrazo[i] = new Mov.Pista(0);
            afueraBrazo[i] = new Mov.Pista(0);
        }
        // construir reads cimaTrabajo through yAst, so the ceiling must be set before it runs.
        construir();
        duracion = fin;
    }

    /** Cota del cohete a cota del astillero, contra el techo de trabajo. */
    public double yAst(double yPx)   { return cimaTrabajo - (PiezasCohete.cimaModulo(modulo) - yPx); }
    /** El inverso: del astillero al cohete. */
    public double yCohete(double yAst) { return PiezasCohete.cimaModulo(modulo) - (cimaTrabajo - yAst); }

    /** Subida extra del brazo para no pisar el casco. */
    private static double brazoSube(PiezasCohete.Pieza p, double cimaMod) {
        if (p.ciclo() == PiezasCohete.Ciclo.MOTOR && p.distancia() > 0) return 7;
        if (p.ciclo() == PiezasCohete.Ciclo.PANEL)
            return Math.max(0, CIMA - (cimaMod - p.yBase()) - 105);
        return 0;
    }

    // Giro que pone la pieza de cara al hangar, normalizado al más cercano al actual.
    static double giroHaciaHangar(double dx, double dz, double actual) {
        // Points the piece's outward offset (dx, dz) toward the hangar, taking -X as the hangar
        // side.
        double g = Math.atan2(-dz, -dx);
        while (g - actual >  Math.PI) g -= 2 * Math.PI;
        while (g - actual < -Math.PI) g += 2 * Math.PI;
        return g;
    }

    // f: tiempo escalado; e: tiempo elástico, que además se acumula; mov: duración de un recorrido.
    private double f(double s) { return s * escala; }
    /**
     * Accumulates the unstretched elastic time, which hacer uses to guess k; any call to e
     * therefore changes elastico.
     */
    private double e(double s) { elastico += s * escala; return s * k * escala; }
    private double mov(double d, double v, double minimo) {
        // The factor 1.875 is the peak speed of the quintic ease, so the peak never exceeds v; 40
        // units at 40/s takes 1.875 s, raised to the minimum when shorter.
        return f(Math.max(minimo, 1.875 * Math.abs(d) / v));
    }

    private void construir() {
        // t: cuándo puede cargarse la siguiente; carroLibre: cuándo ha vuelto el carro;
        // parteLibre: cuándo la parte deja de trabajar.
        double t = 0, carroLibre = 0, parteLibre = 0;

        for (int i = 0; i < piezas.size(); i++) {
            PiezasCohete.Pieza p = piezas.get(i);
            Marcas mk = marcas[i];

            boolean costado = !p.axial();
            // Axial pieces keep the current turn; side pieces turn toward the hangar by the
            // shortest way.
            mk.giro = costado ? giroHaciaHangar(p.dx(), p.dz(), giro.ultimo()) : giro.ultimo();
            double fuera = fueraMesa(p);
            mk.carroX = costado ? -p.distancia() - fuera : 0;
            if (fuera > 0) afueraBrazo[i] = new Mov.Pista(fuera);

            double base   = yAst(p.yBase());                    // asiento en el eje
            boolean conBrazo = (p.ciclo() == PiezasCohete.Ciclo.MOTOR
                                && p.distancia() > 0) || fuera > 0;
            mk.brazoSube = brazoSube(p, PiezasCohete.cimaModulo(modulo));
            mk.elevar = Math.min(ELEVAR_MAX, base - MESA_Y - mk.brazoSube);
            if (p.ciclo() == PiezasCohete.Ciclo.PRIMERA)
                mk.elevar = clamp(CIMA_REPOSO - p.alto() - MESA_Y, 0, ELEVAR_MAX);
            double mordazaR =
                  Math.min(21.5, Math.max(4.4, p.ciclo() == PiezasCohete.Ciclo.LATERAL ? 6.0 : p.radio() - 0.6));

            // La carga espera a la persiana.
            double carga = Math.max(t, carroLibre);
            // Loading waits for the shutter track to finish, because the shutter moves are queued
            // on a single track.
            carga = Math.max(carga, persiana.fin());
            mk.carga = carga;
            mordaza.ir(carga + f(0.30), f(T_MORDAZA), mordazaR);
            fases.add(new Fase(carga, carga + f(0.30) + f(T_MORDAZA), "carga", i));

            double sube = carga + f(0.30) + f(T_MORDAZA);
            double viaje = mov(mk.carroX - CARRO_REPOSO, V_CARRO, 2.5);
            boolean gira = Math.abs(mk.giro - giro.ultimo()) > 1e-6;
            double tGiro  = gira ? mov(mk.giro - giro.ultimo(), V_GIRO, 2.0) : 0;
            double giraDesde = Math.max(parteLibre, carroLibre);
            double giraHasta = gira ? giraDesde + tGiro + f(0.30) : 0;
            // Cuánto tarda el carro en entrar en el barrido del brazo.
            double aBarrido = instante(new Mov.Pista(carroX.ultimo()).ir(0, viaje, mk.carroX),
                    0, viaje, x -> x + MEDIA_MESA > -RADIO_BARRIDO);
            // Departure is the latest of: shutter open, arriving just as the part becomes free,
            // and reaching the sweep only after the turn ends.
            double salida = Math.max(Math.max(sube + f(T_PERSIANA) + f(0.20), parteLibre - viaje - f(0.4)),
                                     giraHasta - aBarrido);   // no entrar al barrido hasta acabar el giro
            persiana.ir(salida - f(T_PERSIANA) - f(0.20), f(T_PERSIANA), 1);
            carroX.ir(salida, viaje, mk.carroX);
            mk.salida = salida;
            double llega = salida + viaje;
            fases.add(new Fase(salida, llega, "trae", i));

            // La persiana cierra cuando la cola de la pieza ha pasado la puerta.
            double cola = Math.max(MEDIA_MESA, p.ciclo() == PiezasCohete.Ciclo.LATERAL
                    ? p.radio() - p.distancia() + 4 : p.radio()) + 1.5;
            // -76 is the door X; the shutter starts closing once the tail of the piece is past it.
            double paso = instante(carroX, salida, llega, x -> x - cola > -76);
            persiana.ir(paso, f(T_PERSIANA), 0);
            if (gira) {
                giro.ir(giraDesde, tGiro, mk.giro);
                // The piece cannot be worked until the part has finished turning, even if the cart
                // is already there.
                llega = Math.max(llega, giraHasta);
            }

            if (p.ciclo() == PiezasCohete.Ciclo.PRIMERA) {
                // La primera se engancha y se iza colgada del gancho.
                double tope = ELEVAR_MAX + mk.elevar + p.alto();
                // The hook first waits above the piece so that the table can lift it without
                // contact.
                gancho.ir(Math.max(0, llega - f(3)), f(3), tope + 8);   // arrima alto
                double tSube = mov(mk.elevar, V_TIJERA, 1.5);
                elevar.ir(llega, tSube, mk.elevar);                      // sube primero…
                double baja = llega + tSube + f(0.20);
                gancho.ir(baja, f(1.6), tope);                           // …y baja hasta encarar
                pinzas.ir(baja + f(1.6), f(T_PINZAS), 1);
                double agarre = baja + f(1.6) + f(T_PINZAS);
                mordaza.ir(agarre, f(T_MORDAZA), 20);                    // suelta la mordaza
                double izado = agarre + f(0.7) + f(0.2);
                double tIza = mov(cimaTrabajo - tope, 14, 2.5);
                gancho.ir(izado, tIza, cimaTrabajo);
                mk.agarre = izado;
                mk.encaje = izado + tIza;
                // The jaw releases the first piece at hoisting while it stays hung, so libre
                // equals agarre.
                mk.libre  = izado;                                   // colgada, no soltada
                fases.add(new Fase(llega, izado, "engancha", i));
                fases.add(new Fase(izado, mk.encaje, "iza", i));

                double vuelta = volver(izado + f(0.6), mk.elevar);
                carroLibre = vuelta;
                // The whole part hangs from the hook, so nothing else may start until it is fully
                // hoisted.
                parteLibre = mk.encaje;
                t = mk.encaje;
                continue;
            }

            // --- Subida y encaje ------------------------------------------
            double arriba = mk.elevar - HOLGURA;
            double tSube = mov(arriba, V_TIJERA, 1.5);
            elevar.ir(llega, tSube, arriba);
            double entra = llega + tSube + f(0.40);
            fases.add(new Fase(llega, entra, "sube", i));
            if (conBrazo) {
                // El brazo la toma y la sube; si rebasa la mesa, además la mete.
                mk.brazo0 = entra + f(0.80);
                double tSA = mov(mk.brazoSube + 4, 8, 1.6);
                // Without overhang the arm overshoots 0.30 and then drops back as the knock; with
                // overhang the push-in gives the knock.
                subeBrazo[i].ir(mk.brazo0, tSA, mk.brazoSube + 4 + (fuera > 0 ? 0 : 0.30));
                if (fuera > 0) {
                    double tOf = f(fuera > 12 ? 1.5 : 1), fin = mk.brazo0 + tSA;
                    // Pushes the overhang in to -0.3, past the seat, then settles back to 0 as a
                    // short knock.
                    afueraBrazo[i].ir(fin, tOf, -0.3).ir(fin + tOf, f(0.25), 0);
                    fin += tOf;
                    mk.encaje = fin + f(T_GOLPE);
                } else {
                    subeBrazo[i].ir(mk.brazo0 + tSA, f(T_GOLPE), mk.brazoSube + 4);
                    mk.encaje = mk.brazo0 + tSA + f(T_GOLPE);
                }
            } else {
                // Small overshoot then settle back, giving a seating knock at the seat.
                elevar.ir(entra, f(T_ENCAJE), mk.elevar + 0.30)
                      .ir(entra + f(T_ENCAJE), f(T_GOLPE), mk.elevar);
                mk.encaje = entra + f(T_ENCAJE) + f(T_GOLPE);
            }
            fases.add(new Fase(entra, mk.encaje, "encaja", i));
            double union = mk.encaje;

            // --- Trabajo sobre la pieza encajada ----------------------------
            double fin;
            switch (p.ciclo()) {
                case APILADA -> {
                    // Punteo, suelta, soldadura girando la parte, enfriado e inspección.
                    double punteo = union + f(T_PUNTEO);
                    fases.add(new Fase(union, punteo, "puntea", i));
                    mordaza.ir(punteo, f(T_MORDAZA), 20);
                    mk.libre = punteo + f(T_MORDAZA);
                    double vuelta = volver(mk.libre, mk.elevar);
                    carroLibre = vuelta;
                    double s0 = mk.libre + f(0.9);
                    double ts = e(T_SOLDADURA);
                    double g0 = giro.ultimo();
                    // The part turns GIRO_SOLDADURA while welding and turns back during
                    // inspection, so cooling happens at the turned angle.
                    giro.ir(s0, ts, g0 + GIRO_SOLDADURA);
                    double enfr = e(T_ENFRIADO);
                    double i0 = s0 + ts + enfr;
                    double ti = e(T_INSPECCION);
                    giro.ir(i0, ti, g0);
                    soldaduras.add(new Soldadura(i, s0, s0 + ts, g0, g0 + GIRO_SOLDADURA, i0, i0 + ti));
                    fases.add(new Fase(s0, s0 + ts, "suelda", i));
                    fases.add(new Fase(s0 + ts, i0, "enfria", i));
                    fases.add(new Fase(i0, i0 + ti, "inspecciona", i));
                    fin = i0 + ti;
                }
                case LATERAL -> {
                    double ts = e(T_COSTURA);
                    fases.add(new Fase(union, union + ts,
                            p.junta() == PiezasCohete.Junta.VERTICAL ? "costura" : "bisagras", i));
                    double enfr = e(T_ENFRIADO);
                    if (conBrazo) {
                        // La sostiene el brazo: la mordaza suelta antes y el carro vuelve ya.
                        mordaza.ir(mk.brazo0 - f(0.2) - f(0.7) * 0.5, f(0.7) * 0.5, 20);
                        mk.libre = union + ts;
                        // Cart returns from the lowered height because the table already dropped
                        // HOLGURA below the seat.
                        carroLibre = volver(mk.encaje + f(0.3), mk.elevar - HOLGURA);
                        mk.brazo1 = union + ts;
                    } else {
                        mordaza.ir(union + ts, f(0.7), 20);
                        mk.libre = union + ts + f(0.7);
                        double vuelta = volver(mk.libre, mk.elevar);
                        carroLibre = vuelta;
                    }
                    fases.add(new Fase(union + ts, union + ts + enfr, "enfria", i));
                    fin = Math.max(mk.libre + f(1.2), union + ts + enfr);
                }
                default -> {
                    // La mordaza suelta al tomarla el brazo y el carro vuelve mientras se trabaja.
                    double suelta = conBrazo ? mk.brazo0 : mk.encaje + f(0.2) + f(0.7) * 0.5;
                    mordaza.ir(suelta - f(0.2) - f(0.7) * 0.5, f(0.7) * 0.5, 20);
                    mk.libre = suelta;
                    double vuelta = volver(Math.max(mk.encaje + f(0.3), mk.libre), mk.elevar - HOLGURA);
                    carroLibre = vuelta;
                    double tp = e(p.ciclo() == PiezasCohete.Ciclo.MOTOR ? 5.0 : 4.0);
                    fases.add(new Fase(union, union + tp,
                            p.ciclo() == PiezasCohete.Ciclo.MOTOR ? "atornilla" : "puntea", i));
                    mk.brazo1 = union + tp;
                    fin = union + tp + e(1.5);
                }
            }
            parteLibre = fin;
            // The next piece can load as soon as the cart is back and this one has fitted,
            // overlapping with the ongoing work.
            t = Math.max(carroLibre, mk.encaje);
        }

        double cierre = Math.max(parteLibre, Math.max(carroLibre, persiana.fin()));
        // La parte vuelve a giro cero.
        if (Math.abs(giro.ultimo()) > 1e-6) { double tg = mov(giro.ultimo(), V_GIRO, 2.0); giro.ir(cierre, tg, 0); cierre += tg; }
        // Sube la parte al techo del dique antes de cerrar.
        if (cimaTrabajo < CIMA - 1e-6) {
            // With a lowered working ceiling the part is lifted back to CIMA before the closing
            // phase.
            double tz = mov(CIMA - cimaTrabajo, 12, 2.0);
            gancho.ir(cierre, tz, CIMA);
            fases.add(new Fase(cierre, cierre + tz, "sube_parte", -1));
            cierre += tz;
        }
        fases.add(new Fase(cierre, cierre + f(T_CIERRE), "cierre", -1));
        fin = cierre + f(T_CIERRE);
    }

    /** Baja la tijera y devuelve el carro vacío al hangar, abriendo y cerrando
     *  la persiana a su paso. Devuelve el instante en que la persiana queda cerrada. */
    private double volver(double t0, double desde) {
        double tb = mov(desde, V_TIJERA, 1.2), sale = t0 + tb * 0.6;
        elevar.ir(t0, tb, 0);
        double x0 = carroX.ultimo();
        double viaje = mov(x0 - CARRO_REPOSO, V_CARRO, 2.5);
        // Cuánto tarda el canto del carro en llegar a la puerta.
        double aPuerta = instante(new Mov.Pista(x0).ir(0, viaje, CARRO_REPOSO),
                                   0, viaje, x -> x - MEDIA_MESA - 3 < PUERTA_X);
        // The shutter is timed to be fully open just as the cart's edge reaches the door, but
        // never before earlier shutter moves end.
        double fin = Math.max(persiana.fin(), sale + aPuerta - f(T_PERSIANA) - f(0.2));
        // If the shutter is late, the cart departure is delayed so it still reaches the door after
        // the opening.
        sale = Math.max(sale, fin + f(T_PERSIANA) + f(0.2) - aPuerta);
        persiana.ir(fin, f(T_PERSIANA), 1);
        carroX.ir(sale, viaje, CARRO_REPOSO);
        double dentro = sale + viaje;
        persiana.ir(dentro + f(0.2), f(T_PERSIANA), 0);
        fases.add(new Fase(sale, dentro, "vuelve", -1));
        // The cart counts as free only once the shutter is closed behind it.
        return dentro + f(0.2) + f(T_PERSIANA);
    }

    /** Primer instante (a..b, paso .02) en que se cumple cond, o b. */
    private static double instante(Mov.Pista pista, double a, double b, DoublePredicate cond) {
        // Sampling every 0.02 s; a condition never met returns b, the end of the move.
        for (double t = a; t <= b; t += 0.02) if (cond.test(pista.en(t))) return t;
        return b;
    }

    private static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }

    // --- Consultas ----------------------------------------------------

    /** Instante del guion para un avance 0..1. */
    public double segundo(double p) {
        // Progress outside 0..1 is clamped to the start or end of the script.
        return clamp(p, 0, 1) * duracion;
    }

    public Estado estado(int i, double t) {
        Marcas mk = marcas[i];
        if (t < mk.carga) return Estado.HANGAR;
        if (piezas.get(i).ciclo() == PiezasCohete.Ciclo.PRIMERA)
            return t < mk.agarre ? Estado.CARRO : Estado.SENTADA;
        // Pieces without the arm have brazo0 infinite, so they go straight from cart to seated at
        // fitting.
        if (t < mk.brazo0) return t < mk.encaje ? Estado.CARRO : Estado.SENTADA;
        return t < mk.encaje ? Estado.BRAZO : Estado.SENTADA;
    }

    /** Desvío [x, y, z] de la pieza respecto a su asiento en este estado. */
    public double[] desvio(int i, double t) {
        Marcas mk = marcas[i];
        return switch (estado(i, t)) {
            case HANGAR, SENTADA -> new double[] { 0, 0, 0 };
            case CARRO -> new double[] {
                carroX.en(t) - mk.carroX - fueraMesa(piezas.get(i)),
                // La primera cuenta además la altura del gancho al agarrarla.
                piezas.get(i).ciclo() == PiezasCohete.Ciclo.PRIMERA
                        ? elevar.en(t) - mk.elevar + (gancho.en(mk.agarre) - cimaTrabajo)
                        : elevar.en(t) - mk.elevar - (mk.brazoSube > 0 ? mk.brazoSube : 0.0),
                0 };
            case BRAZO -> {
                PiezasCohete.Pieza p = piezas.get(i);
                double a = afueraBrazo[i].en(t);   // cuánto queda por meter
                double c = Math.cos(mk.giro), s = Math.sin(mk.giro);
                yield new double[] { a * (p.dx() * c + p.dz() * s),
                    subeBrazo[i].en(t) - (mk.brazoSube + 4),
                    a * (-p.dx() * s + p.dz() * c) };
            }
        };
    }

    /** Altura del gancho respecto al techo de trabajo. */
    public double dyParte(double t) { return gancho.en(t) - cimaTrabajo; }

    /** Fase que cubre un instante del guion; las de pieza ganan a las generales (-1). */
    public Fase fase(double t) {
        Fase r = null;
        for (Fase f : fases)
            if (f.pieza() >= 0 && t >= f.t0() && t < f.t1()) r = f;
        if (r == null)
            for (Fase f : fases) if (t >= f.t0() && t < f.t1()) r = f;
        return r;
    }

    /** Pieza en camino (salida ya, aún sin encajar), o -1. La primera no cuenta. */
    public int guia(double t) {
        for (int i = 0; i < piezas.size(); i++) {
            Marcas mk = marcas[i];
            if (piezas.get(i).ciclo() != PiezasCohete.Ciclo.PRIMERA
                    && t >= mk.salida && t < mk.encaje) return i;
        }
        return -1;
    }
}
