package com.velnevex.celestech.plataforma;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * El montaje del cohete, módulo a módulo. A partir de la máscara de módulos instalados, del
 * módulo en curso (si lo hay), de si sube o baja y de desde cuándo, {@link #calcular} devuelve
 * una {@link Pose}: una fotografía pura, sin estado, que el render consulta en un instante dado.
 */
public final class FaseMontaje {
    private FaseMontaje() {}

    public enum Fase { INACTIVA, MONTANDO, DESMONTANDO, COMPROBANDO }
    public enum Estado { AUSENTE, FANTASMA, SOLIDIFICANDO, INSTALADO }

    /** Módulos del montaje y la máscara con todos instalados. */
    public static final int MODULOS = 4;
    /**
     * Bit m of a mask is set when module m is installed; with 4 modules the full mask is 0b1111 =
     * 15.
     */
    public static final int TODOS = (1 << MODULOS) - 1;

    /** Tramos por módulo, de abajo arriba. */
    public static final int[] TRAMOS = {2, 2, 3, 3};

    /** Rango en píxeles, de inicio a fin, de cada tramo de cada módulo. */
    public static final double[][][] RANGO_TRAMO_PX = {
        {{12.5, 43.5}, {41.6, 52.0}},
        {{47.2, 112.7}, {56.0, 119.0}},
        {{119.0, 194.0}, {130.0, 188.0}, {191.0, 197.0}},
        {{197.0, 226.0}, {211.3, 229.0}, {228.8, 300.5}}
    };
    public static double baseModuloPx(int m) { return RANGO_TRAMO_PX[m][0][0]; }
    public static double cimaModuloPx(int m) { return RANGO_TRAMO_PX[m][RANGO_TRAMO_PX[m].length - 1][1]; }

    /** Duración en segundos del montaje y del desmontaje de un módulo. */
    public static final double MONTAJE_S = 10.0;
    public static final double DESMONTAJE_S = 6.0;

    public static final int TICKS_MONTAJE = 200;
    public static final int TICKS_DESMONTAJE = 120;

    /** Con grúa, el módulo arranca ya en este {@code u}. */
    public static final double U_ARRANQUE_GRUA = 7.0;
    /**
     * Ticks run at 20 per second, so a crane assembly lasts (10 - 7) * 20 = 60 ticks instead of
     * TICKS_MONTAJE.
     */
    public static final int TICKS_MONTAJE_GRUA = (int) Math.round((MONTAJE_S - U_ARRANQUE_GRUA) * 20.0);

    /** Hasta este {@code u} el módulo es solo un holograma. */
    public static final double FANTASMA_S = 2.0;

    /** A partir de este {@code u} el módulo queda instalado. */
    public static final double SOLIDO_HASTA = 8.0;

    /** Duración del encendido del holograma. */
    public static final double ENCENDER_HOLO_S = 1.0;

    /** Parte de cada tramo que ocupa el avance del frente. */
    public static final double BARRIDO = 0.8;

    /** Segundo dentro de {@code montando} en que cada brazo empieza a moverse. */
    public static final double[] INICIO_BRAZO = {7.7, 7.3, 7.7, 7.3};
    public static final String[] BRAZOS = {"lox", "lh2", "datos", "estab"};
    /** A qué módulo va cada brazo. */
    public static final int[] MODULO_DEL_BRAZO = {1, 1, 3, 3};

    /** Segundo en que empiezan a cerrarse las abrazaderas y los ganchos del módulo 0. */
    public static final double INICIO_ABRAZADERA = 7.2;
    public static final double INICIO_GANCHO     = 8.8;

    /** Ángulo de las abrazaderas y los ganchos abiertos. */
    public static final double ABRIR_GRADOS = 80.0;

    /** Giro del brazo apartado. */
    public static final double BRAZO_APARTADO = -58.77;

    /** Sobrepaso del giro del brazo antes de quedarse en su sitio. */
    public static final double BRAZO_REBOTE = 0.93;

    /** Duración de la comprobación de sistemas tras el último módulo. */
    public static final double COMPROBACION_S = 3.5;

    public static final double SISTEMA_LISTO_S = 12.8;

    /** Eventos del montaje, ordenados por módulo y por {@code u}. */
    public static final List<Evento> EVENTOS_MONTAJE = new ArrayList<>();

    /** Un evento del montaje: el módulo, su nombre, el {@code u} en que ocurre y su acción. */
    public record Evento(int modulo, String nombre, double u, GuionEfectos.Accion accion) {}

    /** El {@code u} en que la costura termina el tramo {@code k} del módulo {@code m}. */
    public static double completaTramo(int m, int k) {
        // The six seconds between FANTASMA_S and SOLIDO_HASTA are split evenly among the sections.
        // With 3 sections the step is 2 s, and section 1 finishes at 2 + 2*1 + 2*0.8 = 5.6.
        double paso = 6.0 / TRAMOS[m];
        return FANTASMA_S + paso * k + paso * BARRIDO;
    }

    static {
        for (int m = 0; m < MODULOS; m++) {
            EVENTOS_MONTAJE.add(new Evento(m, "escaneo", 0, GuionEfectos.Accion.MONTAJE_ESCANEO));
            for (int k = 0; k < TRAMOS[m]; k++)
                EVENTOS_MONTAJE.add(new Evento(m, "tramo_" + (k + 1), completaTramo(m, k), GuionEfectos.Accion.MONTAJE_TRAMO));
            EVENTOS_MONTAJE.add(new Evento(m, "bloqueo", SOLIDO_HASTA, GuionEfectos.Accion.MONTAJE_BLOQUEO));
            // Solo el módulo 0 lleva abrazaderas y ganchos.
            if (m == 0) {
                // This event is placed at INICIO_GANCHO, not INICIO_ABRAZADERA, so it sorts
                // between the lock at 8.0 and the hooks at 9.6.
                EVENTOS_MONTAJE.add(new Evento(m, "abrazaderas_cerradas",
                        INICIO_GANCHO, GuionEfectos.Accion.ABRAZADERAS));
                EVENTOS_MONTAJE.add(new Evento(m, "ganchos_cerrados",
                        INICIO_GANCHO + BARRIDO, GuionEfectos.Accion.GANCHOS));
            }
            for (int b = 0; b < BRAZOS.length; b++)
                if (MODULO_DEL_BRAZO[b] == m)
                    EVENTOS_MONTAJE.add(new Evento(m, "brazo_" + BRAZOS[b] + "_conectado",
                            INICIO_BRAZO[b] + 2.0, GuionEfectos.Accion.BRAZO_CONECTADO));
            // El último módulo dispara la comprobación de sistemas.
            if (m == MODULOS - 1) {
                // This event is placed at 10.2, which is past MONTAJE_S. It sits after the lock
                // but still before SISTEMA_LISTO_S.
                EVENTOS_MONTAJE.add(new Evento(m, "comprobacion", 10.2, GuionEfectos.Accion.MONTAJE_COMPROBACION));
                EVENTOS_MONTAJE.add(new Evento(m, "sistema_listo", SISTEMA_LISTO_S, GuionEfectos.Accion.SISTEMA_LISTO));
            }
        }
        // Events are added per module in construction order, not by u. This sort gives the list
        // its order by module and then by u. Arms at 7.3 therefore come before the lock at 8.0.
        EVENTOS_MONTAJE.sort(Comparator
            .comparingInt(Evento::modulo)
            .thenComparingDouble(Evento::u));
    }

    /** La máscara llena y sin nada en curso: el cohete terminado. */
    public static final Pose COMPLETO = new Pose(TODOS, -1, false, 0, -1, -1);

    public static Pose calcular(
            int mascara,
            int modulo,
            boolean desmontando,
            long inicio,
            int ultimo,
            double ahora) {
        return calcular(mascara, modulo, desmontando, inicio, ultimo, ahora, false);
    }

    /** Con {@code conGrua} el módulo arranca en {@link #U_ARRANQUE_GRUA} y avanza a velocidad constante. */
    public static Pose calcular(
            int mascara,
            int modulo,
            boolean desmontando,
            long inicio,
            int ultimo,
            double ahora,
            boolean conGrua) {
        // Time is measured in ticks at 20 per second, so s is in seconds since the start and is
        // negative before it.
        double s = (ahora - inicio) / 20.0;
        if (modulo >= 0) {
            double u;
            // With the crane, u stays between 7 and 10 in both directions, so the module never
            // passes through the hologram or solidifying states.
            if (conGrua)
                u = desmontando
                    ? Math.max(U_ARRANQUE_GRUA, MONTAJE_S - Math.max(0.0, s))
                    : Math.max(U_ARRANQUE_GRUA, Math.min(MONTAJE_S, U_ARRANQUE_GRUA + s));
            else
                u = desmontando ? Math.max(0.0, Math.min(MONTAJE_S, MONTAJE_S * (1.0 - s / DESMONTAJE_S))) : Math.max(0.0, Math.min(MONTAJE_S, s));
            return new Pose(mascara, modulo, desmontando, u, ultimo, -1.0, conGrua);
        }
        // Sin módulo en curso: segundos desde que acabó el último montaje, o -1 si no lo hubo.
        double tras = ultimo >= 0
                ? (ahora - (inicio + (conGrua ? TICKS_MONTAJE_GRUA : TICKS_MONTAJE))) / 20.0
                : -1.0;
        // The idle pose keeps the crane flag false even when the last assembly used the crane.
        return new Pose(mascara, -1, false, 0, ultimo, tras, false);
    }

    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Cubic ease-in-out: it maps 0 to 0, 0.5 to 0.5 and 1 to 1.
     */
    static double cubica(double x) { return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2; }
    static double seno(double x) { return -(Math.cos(Math.PI * x) - 1) / 2; }
    /** Suavizado con retroceso: se pasa del final y vuelve. */
    static double atras(double x) { double c1 = 1.70158, c3 = c1 + 1; x -= 1; return 1 + c3 * x*x*x + c1 * x*x; }

    /** Nombre del módulo {@code m}, o {@code null} si no existe. */
    @Nullable
    public static String nombre(int m) {
        return m >= 0 && m < MODULOS ? (new String[]{"propulsi\u00f3n", "tanques", "bodega", "avi\u00f3nica y ojiva"})[m]
                : null;
    }

    /** El estado del montaje en un instante. */
    public record Pose(
            int mascara,
            int modulo,
            boolean desmontando,
            double u,
            int ultimo,
            double tras,
            boolean conGrua
    ) {
        public Pose(int mascara, int modulo, boolean desmontando, double u, int ultimo, double tras) {
            this(mascara, modulo, desmontando, u, ultimo, tras, false);
        }
        /** En qué fase está el montaje. */
        public Fase fase() {
            if (modulo >= 0) return desmontando ? Fase.DESMONTANDO : Fase.MONTANDO;
            return comprobando() ? Fase.COMPROBANDO : Fase.INACTIVA;
        }
        /** ¿Hay un módulo en curso? */
        public boolean activa() { return modulo >= 0; }
        /** Estado del módulo {@code m} en esta pose. */
        public Estado estado(int m) {
            // The module in progress takes its state from u and ignores its bit in the mask.
            if (modulo == m)
                return conGrua ? Estado.INSTALADO
                    : u < FANTASMA_S ? Estado.FANTASMA : u < SOLIDO_HASTA ? Estado.SOLIDIFICANDO : Estado.INSTALADO;
            return (mascara >> m & 1) != 0 ? Estado.INSTALADO : Estado.AUSENTE;
        }
        /** Cuántos módulos ya están instalados. */
        public int instalados() { return Integer.bitCount(mascara); }
        /** ¿Hay cohete en la plataforma? */
        public boolean hayCohete() { return mascara != 0 || activa(); }
        /** Opacidad del holograma del módulo {@code m}. */
        public float holo(int m) {
            // With the crane there is never a hologram, and once the module is installed the
            // hologram switches off.
            if (modulo != m || conGrua) return 0;
            if (u >= SOLIDO_HASTA) return 0;
            if (u >= FANTASMA_S) return 1;
            return (float) GuionEfectos.suave(u / ENCENDER_HOLO_S);
        }
        /** Tramos del módulo {@code m} ya solidificados. */
        public int solidos(int m) {
            return switch (estado(m)) {
                case INSTALADO -> TRAMOS[m];
                case SOLIDIFICANDO -> {
                    double paso = 6.0 / TRAMOS[m];
                    double x = u - FANTASMA_S;
                    // The clamp to the last section covers x = 6 exactly, where floor(x/paso)
                    // would give TRAMOS[m].
                    int k = (int) Math.min(TRAMOS[m] - 1, Math.floor(x / paso));
                    // A section counts as solid once its seam has covered BARRIDO of the step.
                    // With 2 sections and x = 2.5, k = 0 and 2.5 ≥ 2.4, so 1 section is solid.
                    yield k + (x - k * paso >= paso * BARRIDO ? 1 : 0);
                }
                default -> 0;
            };
        }
        /** Tramo que la costura está recorriendo ahora, o {@code -1} si ninguno. */
        public int tramoActual(int m) {
            if (estado(m) != Estado.SOLIDIFICANDO) return -1;
            double paso = 6.0 / TRAMOS[m];
            double x = u - FANTASMA_S;
            int k = (int) Math.min(TRAMOS[m] - 1, Math.floor(x / paso));
            // In the last 20% of each step no seam is moving, so this returns -1 between sections.
            return x - k * paso < paso * BARRIDO ? k : -1;
        }
        /** Avance del frente dentro de su tramo, de {@code 0} a {@code 1}. */
        public float frente(int m) {
            int k = tramoActual(m);
            // Between sections the front is reported as finished, value 1, if something is already
            // solid.
            if (k < 0) return solidos(m) > 0 || estado(m) == Estado.INSTALADO ? 1 : 0;
            double paso = 6.0 / TRAMOS[m];
            double avance = (u - FANTASMA_S - k * paso) / (paso * BARRIDO);
            return (float) GuionEfectos.suave(avance);
        }
        /** Posición en píxeles del frente, o {@code -1} si no hay costura en curso. */
        public double frentePx(int m) {
            int k = tramoActual(m);
            if (k < 0) return -1;
            return RANGO_TRAMO_PX[m][k][0] + (RANGO_TRAMO_PX[m][k][1] - RANGO_TRAMO_PX[m][k][0]) * frente(m);
        }
        /** Avance del escaneo del módulo {@code m}, de {@code 0} a {@code 1}, o {@code -1} fuera de él. */
        public float escaneo(int m) {
            if (modulo != m || conGrua || u >= FANTASMA_S) return -1;
            return (float) (u / FANTASMA_S);
        }
        /** Pulso del bloqueo del módulo {@code m}: una campana a partir de {@code u = 8}. */
        public float bloqueo(int m) {
            // A half sine wave from u = 8 that peaks at 8.6 and comes back to 0 at 9.2. It then
            // stays at sin(π) ≈ 0 because of the min.
            return modulo != m || u < 8 ? 0 : (float) Math.sin(Math.PI * Math.min(1.0, (u - 8) / 1.2));
        }
        /** Temblor al completar cada tramo y al bloquear el módulo. */
        public float temblor() {
            if (modulo < 0) return 0;
            double grito = 0;
            // With the crane u starts at 7, beyond every section end, so only the lock tremor
            // applies.
            for (int k = 0; k < TRAMOS[modulo] && !conGrua; k++) {
                double dt = u - completaTramo(modulo, k);
                if (dt >= 0 && dt < 0.6) grito = Math.max(grito, 0.012 * Math.exp(-dt * 8));
            }
            double dt = u - 8;
            if (dt >= 0 && dt < 0.6) grito = Math.max(grito, 0.018 * Math.exp(-dt * 7));
            return (float) grito;
        }
        /** ¿Está en curso la comprobación de sistemas tras montar el último módulo? */
        public boolean comprobando() {
            // The check only happens right after module 3 is assembled with the mask full, during
            // the first 3.5 s.
            return modulo < 0 && ultimo == MODULOS - 1 && mascara == TODOS && tras >= 0 && tras < COMPROBACION_S;
        }

        /** Avance de la comprobación, de {@code 0} a {@code 1}, o {@code -1} si no está en curso. */
        public float comprobacion() {
            return comprobando() ? (float) (tras / COMPROBACION_S) : -1;
        }
        /** Luz del módulo {@code m}, de {@code 0} a {@code 1}. */
        public float luz(int m) {
            if (estado(m) == Estado.AUSENTE) return 0;
            if (comprobando()) return cadena(m);
            return completo() ? 1 : 0.55f;
        }

        private float cadena(int m) {
            // Each module lights up 0.55 s after the previous one, and each ramp lasts 0.9 s.
            double cuando = 0.3 + 0.55 * m;
            return 0.55f + 0.45f * GuionEfectos.suave((tras - cuando) / 0.9);
        }

        /** Luz de la torre del brazo {@code brazo} durante la comprobación. */
        public float luzTorre(int brazo) {
            if (!comprobando()) return 0;
            double cuando = 0.3 + 0.55 * MODULO_DEL_BRAZO[brazo];
            return (float) GuionEfectos.suave((tras - cuando) / 0.9);
        }

        // Segundos desde que el brazo b empezó a conectarse; 99 si su módulo ya está instalado
        // y -99 si aún no.
        private double rBrazo(int b) {
            int m = MODULO_DEL_BRAZO[b];
            if (modulo == m) return u - INICIO_BRAZO[b];
            // The values ±99 push the animations into their end states, either fully connected or
            // set aside.
            return (mascara >> m & 1) != 0 ? 99 : -99;
        }
        public double brazoGiro(int b) {
            double r = rBrazo(b);
            if (r <= 0) return BRAZO_APARTADO;
            // The arm swings past its final position to BRAZO_REBOTE and then settles back to 0
            // between 1.2 and 1.5 s.
            if (r < 1.2) return lerp(BRAZO_APARTADO, BRAZO_REBOTE, cubica(r / 1.2));
            if (r < 1.5) return lerp(BRAZO_REBOTE, 0, seno((r - 1.2) / 0.3));
            return 0;
        }
        public double brazoTele(int b) {
            double r = rBrazo(b);
            if (r <= 0.9) return 18;
            if (r < 1.9) return lerp(18, 0, seno(r - 0.9));
            return 0;
        }
        public double brazoCabeza(int b) {
            double r = rBrazo(b);
            if (r <= 1.6) return 3;
            // The back-easing overshoots 1 on the way, so the head briefly goes beyond 0 before
            // resting there.
            if (r < 2.1) return lerp(3, 0, atras((r - 1.6) / 0.5));
            return 0;
        }
        /** ¿Ha terminado de conectarse el brazo {@code b}? */
        public boolean brazoConectado(int b) { return rBrazo(b) >= 2.1; }

        /** Ángulo de las abrazaderas del módulo 0. */
        public double abrazadera() {
            double r = rAbrazadera(INICIO_ABRAZADERA);
            if (r <= 0) return ABRIR_GRADOS;
            if (r < 1.4) return lerp(ABRIR_GRADOS, -1.2, cubica(r / 1.4));
            if (r < 1.6) return lerp(-1.2, 0, seno((r - 1.4) / 0.2));
            return 0;
        }
        /** Ángulo de los ganchos del módulo 0. */
        public double gancho() {
            double r = rAbrazadera(INICIO_GANCHO);
            if (r <= 0) return ABRIR_GRADOS;
            if (r < 0.6) return lerp(ABRIR_GRADOS, -3.0, cubica(r / 0.6));
            if (r < 0.8) return lerp(-3.0, 0, seno((r - 0.6) / 0.2));
            return 0;
        }
        private double rAbrazadera(double inicio) {
            // Only module 0 has clamps. While it is not in progress, bit 0 of the mask decides
            // whether they are closed or open.
            if (modulo == 0) return u - inicio;
            return (mascara & 1) != 0 ? 99 : -99;
        }
        /** ¿Están cerradas las abrazaderas del módulo 0? */
        public boolean abrazaderasCerradas() { return (mascara & 1) != 0 && modulo != 0; }
        public boolean mandaElCodigo() { return !completo(); }
        /** ¿Está el cohete completo y sin nada en curso? */
        public boolean completo() {
            return mascara == TODOS && modulo < 0;
        }
    }
}
