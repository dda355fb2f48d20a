package com.velnevex.celestech.espacio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Modelo determinista de la minería de un cuerpo menor.
 *
 * <p>El mineral de cada veta, la duración de cada ciclo y la carga son funciones puras de
 * (semilla, dron, ciclo), así que cualquier instante de la misión se puede reconstruir desde los
 * parámetros y el instante de la retirada.
 */
public final class Mineria {

    private Mineria() {}

    public enum Mineral {
        HIERRO("minecraft:raw_iron", -3551528, 1.0),
        PENTLANDITA("celestech:pentlandite", -2836886, 2.0),
        COBRE("minecraft:raw_copper", -1537702, 1.0),
        ORO("minecraft:raw_gold", -11716, 4.0),
        ESPODUMENA("celestech:spodumene", -2626620, 3.0),
        POLVO_ESTELAR("celestech:stardust", -4944641, 3.0),
        CARBON("minecraft:coal", -7696487, 0.8),
        HIELO("minecraft:ice", -5708545, 0.4),
        HIELO_COMPACTO("minecraft:packed_ice", -8403216, 0.8),
        CUARZO("minecraft:quartz", -1054500, 1.5),
        DIAMANTE("minecraft:diamond", -10491680, 8.0),
        RESTO_NETHERITA("minecraft:netherite_scrap", -6653334, 15.0);

        private final String item;
        private final int color;
        private final double valor;

        Mineral(String item, int color, double valor) {
            this.item = item;
            this.color = color;
            this.valor = valor;
        }

        public String item() { return item; }

        public int color() { return color; }

        /** Valor relativo de la unidad. */
        public double valor() { return valor; }

        public String id() { return name().toLowerCase(Locale.ROOT); }

        public Component nombre() {
            return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(item))
                    .map(i -> (Component) i.getDescription())
                    .orElse(Component.literal(id()));
        }
    }

    /** Vetas por cuerpo. */
    public static final int VETAS = 7;

    /** Fin de la salida, como fracción del ciclo. */
    private static final double F_SALIDA = 0.28;
    /** Fin del picado, como fracción del ciclo. */
    private static final double F_PICA = 0.60;
    /** Fin de la vuelta, como fracción del ciclo. */
    private static final double F_VUELTA = 0.88;

    /**
     * Lo necesario para reconstruir cualquier viaje.
     */
    public record Parametros(
            long semilla,
            TipoCuerpo tipo,
            double tamanoMetros,
            int tier,
            int ticksIda,
            int ticksRegreso,
            int ticksTotales,
            int dronesExtra,
            double bodega,
            /** Índice del mineral objetivo, o negativo si se mina en proporción. */
            int objetivo) {

        /**
         * Sin drones extra, con la bodega normal y sin objetivo.
         */
        public Parametros(long semilla, TipoCuerpo tipo, double tamanoMetros, int tier,
                          int ticksIda, int ticksRegreso, int ticksTotales) {
            this(semilla, tipo, tamanoMetros, tier, ticksIda, ticksRegreso, ticksTotales, 0, 1.0, -1);
        }

        /** Número de drones del pedido. */
        public int drones() { return 2 + 2 * Math.max(1, Math.min(5, tier)) + Math.max(0, dronesExtra); }

        /** El mineral que se persigue, o {@code null} si se minan en proporción. */
        @Nullable
        public Mineral objetivoMineral() {
            // Any index out of range is treated the same as no target.
            return objetivo < 0 || objetivo >= Mineral.values().length
                    ? null : Mineral.values()[objetivo];
        }

        /**
         * Carga por viaje. Con objetivo elegido se queda en el 60 %.
         */
        public int carga() {
            // Tier 3 with no target gives 36 + 18 = 54 units; with a target, round(54 × 0.6) = 32.
            return (int) Math.round((36 + 6 * Math.max(1, Math.min(5, tier))) * (objetivo >= 0 ? 0.6 : 1));
        }

        /** Duración de un ciclo ida-pica-vuelta-deposito, en ticks. */
        public int ticksCiclo() { return 900 - 100 * Math.max(1, Math.min(5, tier)); }

        public Composicion composicion() { return Composicion.de(semilla, tipo); }

        /** Carga disponible, ya con la riqueza del cuerpo aplicada. */
        public int reserva() {
            return (int) Math.round((600.0 + 100.0 * Math.sqrt(Math.max(1, tamanoMetros))) * composicion().riqueza());
        }

        /** Capacidad máxima de la bodega para este pedido. */
        public int capacidad() {
            return (int) Math.round((800 + 400 * Math.max(1, Math.min(5, tier))) * bodega);
        }

        /** Instante (relativo al envío) en que se dan por acabados los ciclos. */
        public int finPrevisto() { return Math.max(ticksIda, ticksTotales - ticksRegreso); }

        /**
         * Inicio del primer ciclo de un dron. Los drones se escalonan por igual a lo largo de un
         * ciclo.
         */
        public int inicioDron(int dron) {
            // Integer division spreads the starts evenly; with 8 drones and 600 ticks, drone 3
            // starts 225 ticks after arrival.
            return ticksIda + (dron * ticksCiclo()) / drones();
        }
    }

    /** Un ciclo ya cerrado: qué se extrajo, cuándo y de dónde. */
    public record Viaje(int dron, int ciclo, int tick, Mineral mineral, int unidades) {}

    /** Hash reproducible y repartido. */
    static int hash(long semilla, int x, int y, int z) {
        long h = semilla * 0x9E3779B97F4A7C15L + x * 0xBF58476D1CE4E5B9L
                + y * 0x94D049BB133111EBL + z * 0xD6E8FEB86659FD93L;
        h ^= h >>> 31;
        h *= 9202493588570546565L;
        h ^= h >>> 27;
        return (int) (h & 0x7FFFFFFFL);
    }

    // ---- El mineral --------------------------------------------------------------------------

    /**
     * Mineral de una carga: el de la veta elegida para ese ciclo. Pura.
     */
    public static Mineral mineralDe(Parametros p, int dron, int ciclo) {
        return mineralDeVeta(p, vetaDe(p, dron, ciclo));
    }

    /**
     * La veta del ciclo, elegida entre las vetas en proporción a su peso.
     */
    public static int vetaDe(Parametros p, int dron, int ciclo) {
        Composicion comp = p.composicion();
        Mineral objetivo = p.objetivoMineral();
        int total = 0;
        for (int v = 0; v < VETAS; v++) total += peso(p, comp, objetivo, v);
        // A body whose composition gives every vein zero weight, or a target mineral absent from
        // all seven veins, falls back to a uniform vein pick so the cycle still yields ore.
        if (total == 0) return hash(p.semilla, dron, ciclo, 2) % VETAS;
        // The hash is masked to 31 bits, so it is never negative and the modulo lands in [0,
        // total).
        int r = hash(p.semilla, dron, ciclo, 2) % total;
        for (int v = 0; v < VETAS; v++) {
            r -= peso(p, comp, objetivo, v);
            if (r < 0) return v;
        }
        // Unreachable while total is the sum of the same weights subtracted in the loop; kept only
        // so the method compiles.
        return 0;
    }

    private static int peso(Parametros p, Composicion comp, @Nullable Mineral objetivo, int veta) {
        Mineral m = mineralDeVeta(p, veta);
        // Con objetivo, solo cuentan las vetas de ese mineral, todas por igual.
        return objetivo == null ? comp.peso(m) : (m == objetivo ? 1 : 0);
    }

    /**
     * El mineral de cada veta. No depende del dron: es la geología del cuerpo. Las primeras vetas
     * recorren los minerales de la composición en un orden barajado por la semilla; las demás se
     * sortean según el peso de cada mineral.
     */
    public static Mineral mineralDeVeta(Parametros p, int veta) {
        Composicion comp = p.composicion();
        List<Mineral> lista = new ArrayList<>(comp.minerales());
        int n = lista.size();
        List<Integer> orden = new ArrayList<>();
        for (int i = 0; i < n; i++) orden.add(i);
        // Ordering indices by their hash shuffles the composition per seed, so the first n veins
        // cover every mineral exactly once in a seed-specific order.
        orden.sort(Comparator.comparingInt(i -> hash(p.semilla, i, 0, 5)));
        if (veta < n) return lista.get(orden.get(veta));
        // Veins past the first n are drawn by composition weight; this assumes pesoTotal() is
        // positive, since a zero total would divide by zero here.
        int r = hash(p.semilla, veta, 0, 3) % comp.pesoTotal();
        for (Mineral m : lista) {
            r -= comp.peso(m);
            if (r < 0) return m;
        }
        return lista.get(0);
    }

    /** Unidades de una carga. Varía ±25 % por carga. */
    private static int cantidadDe(Parametros p, int dron, int ciclo) {
        // hash % 1000 gives 0..999, so f runs from 0.75 to just under 1.25; with carga 48, a load
        // is 36 to 60 units, and never below 1.
        double f = 0.75 + 0.5 * (hash(p.semilla, dron, ciclo, 4) % 1000) / 1000.0;
        return Math.max(1, (int) Math.round(p.carga() * f));
    }

    // ---- Agregación --------------------------------------------------------------------------

    /**
     * Clave de la caché de {@link #viajes}, que guarda los ocho últimos resultados.
     */
    private record Clave(Parametros p, int limite) {}

    /**
     * LinkedHashMap in insertion order with removeEldestEntry keeps at most eight entries,
     * dropping the oldest first; access goes through the synchronized viajes only.
     */
    private static final Map<Clave, List<Viaje>> CACHE = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Clave, List<Viaje>> e) { return size() > 8; }
    };

    /**
     * Ciclos terminados que empezaron antes de {@code limite} (en ticks desde el envío), en orden
     * de llegada y recortados a lo que cabe en la reserva del cuerpo y en la bodega.
     */
    public static synchronized List<Viaje> viajes(Parametros p, int limite) {
        Clave clave = new Clave(p, limite);
        List<Viaje> guardados = CACHE.get(clave);
        // The cached list is returned as is and shared between callers, so callers must not modify
        // it.
        if (guardados != null) return guardados;
        int tc = p.ticksCiclo();
        int n = p.drones();
        int fin = p.finPrevisto();
        List<Viaje> todos = new ArrayList<>();
        for (int d = 0; d < n; d++) {
            for (int k = 0; ; k++) {
                int inicio = p.inicioDron(d) + k * tc;
                int acaba = inicio + tc;
                // Drones run in parallel, so the loop stops at the first cycle that would finish
                // after finPrevisto or start at or after the limit.
                if (acaba > fin || inicio >= limite) break;
                todos.add(new Viaje(d, k, acaba, mineralDe(p, d, k), cantidadDe(p, d, k)));
            }
        }
        // Sorting by finishing tick, then by drone, fixes which loads get cut when the cap is
        // reached, so the result is reproducible.
        todos.sort(Comparator.comparingInt(Viaje::tick).thenComparingInt(Viaje::dron));
        int tope = Math.min(p.reserva(), p.capacidad());
        int suma = 0;
        List<Viaje> r = new ArrayList<>();
        for (Viaje v : todos) {
            // Once the cap is hit, later trips are dropped entirely; the trip that crosses it is
            // trimmed to the exact remainder, so the sum never exceeds the cap.
            if (suma >= tope) break;
            int u = Math.min(v.unidades(), tope - suma);
            r.add(new Viaje(v.dron(), v.ciclo(), v.tick(), v.mineral(), u));
            suma += u;
        }
        CACHE.put(clave, r);
        return r;
    }

    /** Instante en que se llena la bodega, o -1 si no llega a llenarse. */
    public static int tickLleno(Parametros p) {
        List<Viaje> v = viajes(p, Integer.MAX_VALUE);
        int suma = 0;
        int tope = Math.min(p.reserva(), p.capacidad());
        for (Viaje x : v) suma += x.unidades();
        // Only the last trip can be trimmed, so its tick is the moment the hold fills; with a zero
        // cap and no trips it returns -1.
        return suma >= tope && !v.isEmpty() ? v.get(v.size() - 1).tick() : -1;
    }

    /** Progreso de la misión. 0 en la base, 0.5 en la mina, 1 de vuelta. */
    public static float avance(Parametros p, int retirada, float ticks) {
        int fin = finMineria(p, retirada);
        if (ticks < p.ticksIda) return 0.45f * ticks / Math.max(1, p.ticksIda);
        if (ticks < fin) return 0.5f;
        return Math.min(1f, 0.55f + 0.45f * (ticks - fin) / Math.max(1, p.ticksRegreso));
    }

    /** Instante en que terminó la minería, por retirada, llenado de bodega o fin previsto. */
    public static int finMineria(Parametros p, int retirada) {
        int fin = p.finPrevisto();
        int lleno = tickLleno(p);
        if (lleno >= 0) fin = Math.min(fin, lleno);
        if (retirada >= 0) {
            // A withdrawal during the outbound leg ends mining on arrival, with no cycles.
            if (retirada <= p.ticksIda()) return p.ticksIda();
            int ultimo = p.ticksIda();
            for (Viaje v : viajes(p, retirada)) ultimo = Math.max(ultimo, v.tick());
            int tc = p.ticksCiclo();
            // Cycles that started before the withdrawal are allowed to finish, even if they would
            // not yet be in viajes, so mining ends when the last of them lands.
            for (int d = 0; d < p.drones(); d++) {
                for (int k = 0; ; k++) {
                    int inicio = p.inicioDron(d) + k * tc;
                    if (inicio >= retirada) break;
                    if (inicio + tc <= p.finPrevisto()) ultimo = Math.max(ultimo, inicio + tc);
                }
            }
            fin = Math.min(fin, ultimo);
        }
        // Mining never ends before arrival at the body, even if the hold filled at zero.
        return Math.max(p.ticksIda, fin);
    }

    /** Duración de la misión completa. */
    public static int ticksTotales(Parametros p, int retirada) {
        return finMineria(p, retirada) + p.ticksRegreso;
    }

    // ---- Inventario --------------------------------------------------------------------------

    public record Inventario(int[] unidades, int total, int depositos) {
        public int de(Mineral m) { return unidades[m.ordinal()]; }
    }

    /**
     * Lo que hay en la bodega en un instante de la misión.
     */
    public static Inventario inventario(Parametros p, int retirada, int tick) {
        int[] u = new int[Mineral.values().length];
        int total = 0;
        int n = 0;
        // A negative withdrawal means no withdrawal, so every trip up to the projected end counts.
        for (Viaje v : viajes(p, retirada < 0 ? Integer.MAX_VALUE : retirada)) {
            // viajes is sorted by tick, so the first later trip ends the scan.
            if (v.tick() > tick) break;
            u[v.mineral().ordinal()] += v.unidades();
            total += v.unidades();
            n++;
        }
        return new Inventario(u, total, n);
    }

    /** Fase de un dron dentro de su ciclo. */
    public enum Fase { EN_BASE, SALIENDO, PICANDO, VOLVIENDO, DEPOSITANDO }

    public record EstadoDron(int dron, Fase fase, double progreso, int veta, Mineral mineral, int ciclo) {}

    /**
     * Dónde está el dron en este instante, y cuánto lleva de su fase.
     */
    public static EstadoDron estado(Parametros p, int retirada, int d, double tick) {
        int tc = p.ticksCiclo();
        int inicio0 = p.inicioDron(d);
        int fin = p.finPrevisto();
        int lleno = tickLleno(p);
        // Antes de salir, o después de que la minería ya haya terminado del todo.
        if (tick < inicio0 || tick >= fin + tc)
            return new EstadoDron(d, Fase.EN_BASE, 0, -1, mineralDe(p, d, 0), 0);
        // tick is a double and tc an int, so this is floating-point division; the floor gives the
        // current cycle number, k >= 0.
        int k = (int) Math.floor((tick - inicio0) / tc);
        int inicio = inicio0 + k * tc;
        int acaba = inicio + tc;
        // El ciclo cuenta si acaba antes del fin previsto y empezó antes de la retirada y del
        // llenado de la bodega.
        boolean cicloValido = acaba <= fin && (retirada < 0 || inicio < retirada)
                && (lleno < 0 || inicio < lleno);
        if (!cicloValido) return new EstadoDron(d, Fase.EN_BASE, 0, -1, mineralDe(p, d, k), k);
        double f = (tick - inicio) / tc;
        Mineral m = mineralDe(p, d, k);
        int veta = vetaDe(p, d, k);
        if (f < F_SALIDA) return new EstadoDron(d, Fase.SALIENDO, f / F_SALIDA, veta, m, k);
        if (f < F_PICA) return new EstadoDron(d, Fase.PICANDO, (f - F_SALIDA) / (F_PICA - F_SALIDA), veta, m, k);
        if (f < F_VUELTA)
            return new EstadoDron(d, Fase.VOLVIENDO, (f - F_PICA) / (F_VUELTA - F_PICA), veta, m, k);
        return new EstadoDron(d, Fase.DEPOSITANDO, (f - F_VUELTA) / (1 - F_VUELTA), veta, m, k);
    }

    /** La carga disponible aún, 1.0 al empezar y 0.0 al agotarse. */
    public static double reservaRestante(Parametros p, int extraido) {
        // Capped at 0 so overmining never returns a negative value; reserva() is at least 1 only
        // if riqueza is positive.
        return Math.max(0, 1 - (double) extraido / p.reserva());
    }

    /** Ritmo actual de la misión, en unidades por minuto. */
    public static double unidadesPorMinuto(Parametros p, int retirada, int tick) {
        int t = tick - p.ticksIda();
        if (t <= 0) return 0;
        // 1200 ticks make one minute; the rate is measured from arrival at the body, not from
        // dispatch.
        return inventario(p, retirada, tick).total() * 1200.0 / t;
    }
}
