package com.velnevex.celestech.espacio;

import com.velnevex.celestech.espacio.Mineria.Mineral;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Composición reproducible de un cuerpo menor: a partir de la semilla se
 * eligen su {@link Subtipo}, su "riqueza" y qué minerales (los de
 * {@link Mineria}) contiene y en qué medida.
 */
public final class Composicion {

    /**
     * Clases de cuerpo, cada una con sus pesos base; cada cuerpo concreto
     * los varía con su semilla.
     */
    public enum Subtipo {
        FERRONIQUEL     (TipoCuerpo.ASTEROIDE_METALICO, Mineral.HIERRO, 34, Mineral.PENTLANDITA, 26,
                          Mineral.POLVO_ESTELAR, 16, Mineral.ORO, 10, Mineral.DIAMANTE, 8, Mineral.ESPODUMENA, 6),
        CONDRITA         (TipoCuerpo.ASTEROIDE_METALICO, Mineral.POLVO_ESTELAR, 32, Mineral.HIERRO, 22,
                          Mineral.PENTLANDITA, 14, Mineral.ESPODUMENA, 12, Mineral.ORO, 10, Mineral.COBRE, 10),
        PALLASITA          (TipoCuerpo.ASTEROIDE_METALICO, Mineral.ESPODUMENA, 20, Mineral.HIERRO, 18, Mineral.DIAMANTE, 18,
                          Mineral.ORO, 16, Mineral.PENTLANDITA, 14, Mineral.POLVO_ESTELAR, 14),
        CARBONACEO        (TipoCuerpo.ASTEROIDE_METALICO, Mineral.POLVO_ESTELAR, 28, Mineral.HIERRO, 22, Mineral.CARBON, 16,
                          Mineral.PENTLANDITA, 14, Mineral.DIAMANTE, 12, Mineral.ORO, 8),
        HELADO     (TipoCuerpo.COMETA, Mineral.POLVO_ESTELAR, 30, Mineral.HIELO, 18, Mineral.DIAMANTE, 18,
                          Mineral.CARBON, 12, Mineral.HIERRO, 12, Mineral.CUARZO, 10),
        POLVORIENTO     (TipoCuerpo.COMETA, Mineral.POLVO_ESTELAR, 38, Mineral.DIAMANTE, 16, Mineral.HIERRO, 14,
                          Mineral.HIELO, 12, Mineral.CUARZO, 10, Mineral.CARBON, 10),
        ORGANICO        (TipoCuerpo.COMETA, Mineral.POLVO_ESTELAR, 28, Mineral.CARBON, 22, Mineral.DIAMANTE, 14,
                          Mineral.HIERRO, 12, Mineral.CUARZO, 12, Mineral.HIELO, 12),
        AURIFERO        (TipoCuerpo.ASTEROIDE_NUCLEO, Mineral.ORO, 32, Mineral.HIERRO, 22, Mineral.PENTLANDITA, 16,
                          Mineral.DIAMANTE, 14, Mineral.POLVO_ESTELAR, 10, Mineral.RESTO_NETHERITA, 6),
        DIAMANTIFERO      (TipoCuerpo.ASTEROIDE_NUCLEO, Mineral.DIAMANTE, 30, Mineral.HIERRO, 22, Mineral.PENTLANDITA, 16,
                          Mineral.ORO, 14, Mineral.POLVO_ESTELAR, 12, Mineral.RESTO_NETHERITA, 6),
        PESADO      (TipoCuerpo.ASTEROIDE_NUCLEO, Mineral.HIERRO, 30, Mineral.PENTLANDITA, 24, Mineral.ORO, 14,
                          Mineral.RESTO_NETHERITA, 14, Mineral.DIAMANTE, 10, Mineral.POLVO_ESTELAR, 8);

        private final TipoCuerpo tipo;
        /** Pesos base con el orden en que se declaran (determinista). */
        private final Map<Mineral, Integer> pesos = new LinkedHashMap<>();

        /**
         * Arguments alternate mineral, weight; a wrong type or an odd count fails at class load.
         */
        Subtipo(TipoCuerpo tipo, Object... pares) {
            this.tipo = tipo;
            for (int i = 0; i < pares.length; i += 2) {
                pesos.put((Mineral) pares[i], (Integer) pares[i + 1]);
            }
        }

        public TipoCuerpo tipo() { return tipo; }
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Declaration order is kept, which makes the pick from the seed in de(long, TipoCuerpo)
         * reproducible.
         */
        static List<Subtipo> de(TipoCuerpo tipo) {
            List<Subtipo> l = new ArrayList<>();
            for (Subtipo s : values()) if (s.tipo == tipo) l.add(s);
            return l;
        }
    }

    /** Candidatos a veta rara de cada tipo, por orden de preferencia. */
    private static List<Mineral> raros(TipoCuerpo tipo) {
        // The switch covers every body type, so each type has two candidates.
        return switch (tipo) {
            case ASTEROIDE_METALICO -> List.of(Mineral.DIAMANTE, Mineral.RESTO_NETHERITA);
            case COMETA       -> List.of(Mineral.ESPODUMENA, Mineral.ORO);
            case ASTEROIDE_NUCLEO      -> List.of(Mineral.ESPODUMENA, Mineral.CUARZO);
        };
    }

    private final Subtipo subtipo;
    private final double riqueza;
    /** Peso de cada mineral por {@link Mineral#ordinal()} (0 = ausente). */
    private final int[] pesos;
    private final Mineral vetaRara;
    /** Los presentes, por abundancia descendente. */
    private final List<Mineral> minerales;

    private Composicion(Subtipo subtipo, double riqueza, int[] pesos, Mineral vetaRara) {
        this.subtipo = subtipo;
        this.riqueza = riqueza;
        this.pesos = pesos;
        this.vetaRara = vetaRara;
        List<Mineral> l = new ArrayList<>();
        for (Mineral m : Mineral.values()) if (pesos[m.ordinal()] > 0) l.add(m);
        // Sorted by descending weight; the sort is stable, so ties keep Mineral declaration order.
        l.sort(Comparator.comparingInt(m -> -pesos[m.ordinal()]));
        this.minerales = List.copyOf(l);
    }

    private record Clave(long semilla, TipoCuerpo tipo) {}
    /**
     * Access-ordered LRU is not used: with insertion order, the oldest inserted entry is evicted
     * once there are more than 64.
     */
    private static final Map<Clave, Composicion> CACHE = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Clave, Composicion> e) { return size() > 64; }
    };

    /** Composición de un cuerpo (semilla, tipo); memoizada. */
    public static synchronized Composicion de(long semilla, TipoCuerpo tipo) {
        Clave clave = new Clave(semilla, tipo);
        Composicion c = CACHE.get(clave);
        if (c != null) return c;

        List<Subtipo> subtipos = Subtipo.de(tipo);
        // The subtype index depends only on the seed. This assumes the hash is non-negative, since
        // a negative modulo would be an invalid index.
        Subtipo sub = subtipos.get(Mineria.hash(semilla, 0, 0, 7) % subtipos.size());

        int[] pesos = new int[Mineral.values().length];
        for (var e : sub.pesos.entrySet()) {
            // u is in 0..1, so each base weight is scaled by 0.6..1.4; for example, base 34 with
            // u=0.5 gives 34.
            double u = Mineria.hash(semilla, e.getKey().ordinal(), 0, 11) / (double) Integer.MAX_VALUE;
            // Every mineral of the subtype keeps a weight of at least 1, so it is never dropped by
            // rounding.
            pesos[e.getKey().ordinal()] = Math.max(1, (int) Math.round(e.getValue() * (0.6 + 0.8 * u)));
        }
        // Richness ranges over 0.6..1.8.
        double riqueza = 0.6 + 1.2 * (Mineria.hash(semilla, 0, 0, 13) / (double) Integer.MAX_VALUE);
        Mineral rara = null;
        if (Mineria.hash(semilla, 0, 0, 17) % 4 == 0) {    // ~25%: tiene su veta
            for (Mineral cand : raros(tipo)) {
                // Only a candidate absent from the subtype becomes the rare vein, and it gets
                // weight 6; if both candidates are already present, there is no vein.
                if (pesos[cand.ordinal()] == 0) {
                    pesos[cand.ordinal()] = 6;
                    rara = cand;
                    break;
                }
            }
        }
        c = new Composicion(sub, riqueza, pesos, rara);
        // Instances are shared through the cache, so they must stay immutable.
        CACHE.put(clave, c);
        return c;
    }

    public Subtipo subtipo() { return subtipo; }
    public double riqueza()        { return riqueza; }
    public Mineral vetaRara()        { return vetaRara; }
    public List<Mineral> minerales() { return minerales; }

    /** Peso relativo de un mineral (0 = ausente). */
    public int peso(Mineral m) { return pesos[m.ordinal()]; }

    /** Suma de pesos: divisor de la fracción de cada mineral. */
    public int pesoTotal() {
        int t = 0;
        for (int p : pesos) t += p;
        // The result is floored at 1 so that fraccion never divides by zero.
        return Math.max(1, t);
    }

    /** Fracción (0..1) de un mineral. */
    public double fraccion(Mineral m) {
        return (double) peso(m) / pesoTotal();
    }

    /** Valor medio del cuerpo (ponderado por fracción). */
    public double valorMedio() {
        double v = 0;
        for (Mineral m : minerales) v += fraccion(m) * m.valor();
        return v;
    }

    /** Etiqueta humana de la riqueza. */
    public String etiquetaRiqueza() {
        // The thresholds split 0.6..1.8 into escaso (below 0.9), normal (below 1.3) and abundante.
        return riqueza < 0.9 ? "escaso" : riqueza < 1.3 ? "normal" : "abundante";
    }

    /** Una línea de ficha. */
    public record Linea(String texto, int color) {}

    /** Traducción de ficha ({@code comp.*} en el lang). */
    private static String tr(String clave, Object... args) {
        return Component.translatable("comp." + clave, args).getString();
    }

    /**
     * La ficha progresiva:
     * <ul>
     *   <li><b>Nivel 0</b>: sin datos, ni la clase.</li>
     *   <li><b>Nivel 1</b>: clase + hasta tres principales (p. ej. "hierro, pentlandita").</li>
     *   <li><b>Nivel 2 o más</b>: clase, riqueza y reserva, porcentajes y veta rara.</li>
     * </ul>
     */
    public List<Linea> ficha(int nivel, int reserva) {
        List<Linea> l = new ArrayList<>();
        // Negative levels are treated like level 0.
        if (nivel <= 0) {
            l.add(new Linea(tr("sin_analisis"), 0xFF8A919B));
            return l;
        }
        l.add(new Linea(tr("clase", tr("subtipo." + subtipo.id())), 0xFF9FE7FF));
        if (nivel == 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(3, minerales.size()); i++) {
                sb.append(i == 0 ? "" : ", ").append(minerales.get(i).nombre().getString());
            }
            l.add(new Linea(tr("principales", sb.toString()), 0xFFC8CDD3));
            return l;
        }
        // Nivel 2: números.
        l.add(new Linea(tr("riqueza", tr("riqueza." + etiquetaRiqueza()),
                String.format(Locale.ROOT, "%.1f", riqueza), reserva), 0xFFFFD27A));
        for (Mineral m : minerales) {
            // The mineral color is forced to be fully opaque. Rounded percentages may not add up
            // to exactly 100.
            l.add(new Linea(m.nombre().getString() + " " + Math.round(100 * fraccion(m)) + " %",
                    0xFF000000 | (m.color() & 0xFFFFFF)));
        }
        if (vetaRara != null) {
            l.add(new Linea(tr("veta_rara", vetaRara.nombre().getString()), 0xFF8FE3A8));
        }
        return l;
    }

    /**
     * Estrellas (1 a 5) según el valor de las unidades extraídas por cada
     * 1000 mB de oxígeno gastado.
     */
    public int estrellas(int unidades, int oxigenoMb) {
        // The oxygen divisor is floored at 1000 mB; for example, 20 units at an average value of
        // 10 with 500 mB gives 200, which is 2 stars.
        double r = unidades * valorMedio() / Math.max(1.0, oxigenoMb / 1000.0);
        return r < 150 ? 1 : r < 250 ? 2 : r < 350 ? 3 : r < 500 ? 4 : 5;
    }
}
