package com.velnevex.celestech.fabricador.celula;

/**
 * La célula como conjunto de {@link Servo} de 2º orden, uno por articulación; el frame
 * se dibuja con el estado derivado de esas unidades.
 */
public final class SimulacionCelula {

    // Ritmos de cada unidad (servo de 2º orden: a = w²(obj-pos) − 2ζw·vel).
    private final Servo[][] brazo = new Servo[2][4];          // carro, a1, a2, a3 por brazo
    private final Servo giro = new Servo(10.0, 700.0, 0);
    private final Servo elev = new Servo(7.0, 16.0, 14.0);
    private final Servo halo = new Servo(8.0, 24.0, 14.0);
    private final Servo bobinas = new Servo(9.0, 4.0, 0.0);
    private final Servo puerto = new Servo(12.0, 3.0, 0.0);
    private final Servo lanzaderaX = new Servo(11.0, 60.0, 0.0);
    private final Servo gancho = new Servo(14.0, 7.0, 0.0);
    private final Servo pala = new Servo(14.0, 7.0, 0.0);
    private final Servo salida = new Servo(14.0, 6.0, 0.0);
    private final Servo trampilla = new Servo(18.0, 12.0, 0.0);
    private int cartucho = -1;
    private double puertoAlto = 18.978125000000002;
    private final Servo[] puerta = {new Servo(14.0, 6.0, 0), new Servo(14.0, 6.0, 0)};

    private double giroInicio;    // base de los giros relativos del paso en curso
    private double piezaAlto = 2.6;

    public SimulacionCelula() {
        for (int b = 0; b < 2; b++) {
            BrazoCelula.Pose p = BrazoCelula.aparcado(b);
            brazo[b][0] = new Servo(10.0, 55.0, p.carro());
            brazo[b][1] = new Servo(9.0, 180.0, p.a1());
            brazo[b][2] = new Servo(10.0, 220.0, p.a2());
            brazo[b][3] = new Servo(14.0, 300.0, p.a3());
        }
    }

    /** Fija al instante todas las unidades en la pose de reposo. */
    public void fijarReposo() {
        for (int b = 0; b < 2; b++) {
            BrazoCelula.Pose p = BrazoCelula.aparcado(b);
            brazo[b][0].fijar(p.carro());
            brazo[b][1].fijar(p.a1());
            brazo[b][2].fijar(p.a2());
            brazo[b][3].fijar(p.a3());
            puerta[b].fijar(0.0);
        }
        giro.fijar(0.0);
        elev.fijar(14.0);
        halo.fijar(14.0);
        bobinas.fijar(0.0);
        puerto.fijar(0.0);
        piezaAlto = 2.6;
        lanzaderaX.fijar(0.0);
        gancho.fijar(0.0);
        pala.fijar(0.0);
        salida.fijar(0.0);
        trampilla.fijar(0.0);
        cartucho = -1;
    }

    /** Arranca el aparcado en vivo: la fase inicial depende de si el brazo ya está
     *  plegado dentro del garaje (5), con el carro dentro del garaje (4) o fuera (0). */
    public void iniciarReposo() {
        for (int b = 0; b < 2; b++) {
            // A carriage already inside the garage skips lifting. Phase 5 needs both carriage <
            // -16.5 and a folded arm; carriage < -9.5 alone resumes at phase 4, with the door
            // still open.
            fase[b] = brazo[b][0].x < -16.5 && BrazoCelula.estaPlegado(poseDe(b)) ? 5
                    : brazo[b][0].x < -9.5 ? 4 : 0;
            // The tip z of point 2 is read once here; avanzarReposo uses it to pick how arm 0 is
            // lifted.
            haciaElCentro[b] = BrazoCelula.puntos(b, poseDe(b))[2][2] > 12.0;
        }
    }

    private BrazoCelula.Pose poseDe(int b) {
        return new BrazoCelula.Pose(brazo[b][0].x, brazo[b][1].x, brazo[b][2].x, brazo[b][3].x);
    }

    /** Dos poses próximas dentro de la tolerancia de cada eje. */
    private static boolean cerca(BrazoCelula.Pose a, BrazoCelula.Pose b) {
        // Tolerance per axis: 1.0 for the carriage, 4.0 for a1 and a2, 6.0 for a3, all exclusive.
        return Math.abs(a.carro() - b.carro()) < 1.0 && Math.abs(a.a1() - b.a1()) < 4.0
                && Math.abs(a.a2() - b.a2()) < 4.0 && Math.abs(a.a3() - b.a3()) < 6.0;
    }

    // por brazo: -1=sin aparcar, 0=alzar, 1=listo, 2=plegar, 3=abrir puerta, 4=garaje, 5=cerrar puerta, 6=aparcado
    private final int[] fase = {-1, -1};
    private final boolean[] haciaElCentro = new boolean[2];    // por brazo: punta más allá de z=12 al iniciar

    public boolean aparcada() {
        return fase[0] == 6 && fase[1] == 6;
    }

    /** Un paso del aparcado en vivo: cada brazo pasa por alzado, listo, plegado, puerta
     *  abierta, garaje y puerta cerrada. */
    public void avanzarReposo(double dt) {
        Objetivo o = new Objetivo();
        for (int b = 0; b < 2; b++) {
            BrazoCelula.Pose yo = poseDe(b);
            // Only arm 0 with its tip past z=12 lifts to the ASIENTO_ARR carriage pose; every
            // other case uses the plain lift.
            BrazoCelula.Pose alzado = haciaElCentro[b] && b == 0
                    ? GuionCelula.carro(GuionCelula.ASIENTO_ARR, yo.carro())
                    : GuionCelula.alzado(b, yo.carro());
            BrazoCelula.Pose listo = GuionCelula.listo(b);
            BrazoCelula.Pose modelo = BrazoCelula.plegado(b, GuionCelula.xListo(b));
            BrazoCelula.Pose garaje = BrazoCelula.aparcado(b);
            // Below carriage -9.5 the door stays open before phase 5, so an arm inside the garage
            // never has its door closing on it.
            if (fase[b] < 5 && yo.carro() < -9.5) o.puerta[b] = 1.0;
            switch (fase[b]) {
                case 0 -> {
                    o.brazo[b] = alzado;
                    if (cerca(yo, alzado)) fase[b] = 1;
                }
                case 1 -> {
                    o.brazo[b] = listo;
                    if (cerca(yo, listo)) fase[b] = 2;
                }
                case 2 -> {
                    o.brazo[b] = modelo;
                    if (cerca(yo, modelo)) fase[b] = 3;
                }
                case 3 -> {
                    o.brazo[b] = modelo;
                    o.puerta[b] = 1.0;
                    // Advance needs the door servo above 0.97, since the 2nd-order approach never
                    // exactly reaches 1.0.
                    if (puerta[b].x > 0.97) fase[b] = 4;
                }
                case 4 -> {
                    o.brazo[b] = garaje;
                    o.puerta[b] = 1.0;
                    // Besides being near the pose, the carriage must pass -17.6, a tighter bound
                    // than the 1.0 tolerance in cerca.
                    if (yo.carro() < -17.6 && cerca(yo, garaje)) fase[b] = 5;
                }
                case 5 -> {
                    o.brazo[b] = garaje;
                    o.puerta[b] = 0.0;
                    // Phase 6 is entered once the door is below 0.03; both arms at 6 make
                    // aparcada() true.
                    if (puerta[b].x < 0.03) fase[b] = 6;
                }
                // Phase 6, and phase -1 if this is called without iniciarReposo, hold the garage
                // pose.
                default -> o.brazo[b] = garaje;
            }
        }
        integrar(dt, o);
    }

    /** Fija al instante todas las unidades en el objetivo y cancela el aparcado. */
    public void fijar(Objetivo o) {
        for (int b = 0; b < 2; b++) {
            BrazoCelula.Pose p = o.brazo[b];
            brazo[b][0].fijar(p.carro());
            brazo[b][1].fijar(p.a1());
            brazo[b][2].fijar(p.a2());
            brazo[b][3].fijar(p.a3());
            puerta[b].fijar(o.puerta[b]);
        }
        // With a relative turn, giro keeps its current value; the offset is applied later from
        // giroInicio.
        if (!o.giroRelativo) giro.fijar(o.giro);
        elev.fijar(o.elev);
        halo.fijar(o.halo);
        bobinas.fijar(o.bobinas);
        puerto.fijar(o.puerto);
        lanzaderaX.fijar(o.lanzaderaX);
        gancho.fijar(o.gancho);
        pala.fijar(o.pala);
        salida.fijar(o.salida);
        trampilla.fijar(o.trampilla);
        cartucho = o.cartucho;
        puertoAlto = o.puertoAlto;
        piezaAlto = o.piezaAlto;
        // An instant jump cancels parking for both arms; aparcando() then returns false.
        fase[0] = fase[1] = -1;
    }

    public boolean aparcando() { return fase[0] >= 0 || fase[1] >= 0; }

    /** Inicio de un paso: guarda el giro actual como base de los giros relativos. */
    public void comenzarPaso() {
        // Relative turn targets are measured from this value until the next call, so it must run
        // before the step's first avanzar.
        giroInicio = giro.x;
    }

    /** Avanza las unidades hacia el objetivo y cancela el aparcado. */
    public void avanzar(double dt, Objetivo o) {
        fase[0] = fase[1] = -1;
        piezaAlto = o.piezaAlto;
        integrar(dt, o);
    }

    /** Integra todas las unidades hacia el objetivo. */
    private void integrar(double dt, Objetivo o) {
        for (int b = 0; b < 2; b++) {
            BrazoCelula.Pose p = o.brazo[b];
            brazo[b][0].avanzar(dt, p.carro());
            brazo[b][1].avanzar(dt, p.a1());
            brazo[b][2].avanzar(dt, p.a2());
            brazo[b][3].avanzar(dt, p.a3());
            puerta[b].avanzar(dt, o.puerta[b]);
        }
        // Giro relativo al inicio del paso o, si es absoluto, por el camino más corto.
        double giroObj = o.giroRelativo
                ? giroInicio + o.giro
                : giro.x + (((o.giro - giro.x) % 360 + 540) % 360 - 180.0);    // órbita CORTA
        giro.avanzar(dt, giroObj);
        elev.avanzar(dt, o.elev);
        halo.avanzar(dt, o.halo);
        bobinas.avanzar(dt, o.bobinas);
        puerto.avanzar(dt, o.puerto);
        if (o.cartucho >= 0) cartucho = o.cartucho;
        // La altura del cartucho solo cambia cuando llega uno nuevo.
        if (o.cartucho >= 0 || puerto.x < 0.02) puertoAlto = o.cartucho >= 0 ? o.puertoAlto : puertoAlto;
        lanzaderaX.avanzar(dt, o.lanzaderaX);
        gancho.avanzar(dt, o.gancho);
        pala.avanzar(dt, o.pala);
        salida.avanzar(dt, o.salida);
        trampilla.avanzar(dt, o.trampilla);
    }

    public FormasCelula.Estado estado() {
        FormasCelula.Estado e = new FormasCelula.Estado();
        for (int b = 0; b < 2; b++) {
            e.brazo[b] = new BrazoCelula.Pose(brazo[b][0].x, brazo[b][1].x,
                    brazo[b][2].x, brazo[b][3].x);
            // Servo overshoot can take positions outside [0, 1]; only the exposed state is
            // clamped, while the internal x is not.
            e.puerta[b] = Math.max(0.0, Math.min(1.0, puerta[b].x));
        }
        e.elev = elev.x;
        e.halo = halo.x;
        e.bobinas = Math.max(0.0, Math.min(1.0, bobinas.x));
        e.puerto = Math.max(0.0, Math.min(1.0, puerto.x));
        e.piezaAlto = piezaAlto;
        e.giro = giro.x;
        e.puertoAlto = puertoAlto;
        e.lanzaderaX = lanzaderaX.x;
        e.gancho = gancho.x;
        e.pala = pala.x;
        e.salida = Math.max(0.0, salida.x);
        e.trampilla = Math.max(0.0, Math.min(1.0, trampilla.x));
        e.cartucho = cartucho;
        return e;
    }

    public double giro() { return giro.x; }
}
