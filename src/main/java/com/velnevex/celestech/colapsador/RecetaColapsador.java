package com.velnevex.celestech.colapsador;

import com.velnevex.celestech.astro.TipoAstro;

/**
 * Recetas del Colapsador de Estrellas.
 *
 * <ul>
 *   <li><b>Estelar:</b> 300 s, 16 Materia Oscura, 1 Pulsar, produce el
 *       Agujero Negro Estelar.</li>
 *   <li><b>Kilonova:</b> 120 s, 2 astros neutrónicos (Pulsar o Magnetar),
 *       4 Oro, sin astro resultante.</li>
 *   <li><b>Supermasivo:</b> 600 s, 8 Gravitones, 4 Agujeros Negros Estelares,
 *       produce el Agujero Negro Supermasivo.</li>
 * </ul>
 */
public enum RecetaColapsador {

    /**
     * Durations are stored in ticks at 20 per second: 300 s gives 6000 ticks.
     */
    ESTELAR(300 * 20, TipoAstro.AGUJERO_NEGRO_ESTELAR, 16, 0),
    /**
     * Kilonova has no resulting astro, so tierCelda returns 0 for it.
     */
    KILONOVA(120 * 20, null, 0, 4),
    SUPERMASIVO(600 * 20, TipoAstro.AGUJERO_NEGRO_SUPERMASIVO, 8, 0);

    /** Consumo por tick de producción de las recetas con energía constante. */
    public static final int ENERGIA_TICK = 4000;

    private final int ticks;
    private final TipoAstro resultado;
    /**
     * This one amount holds dark matter for Estelar and gravitons for Supermasivo; which item it
     * means is decided by usaOscura and usaGravitones.
     */
    private final int materia;
    private final int oro;

    RecetaColapsador(int ticks, TipoAstro resultado, int materia, int oro) {
        this.ticks = ticks;
        this.resultado = resultado;
        this.materia = materia;
        this.oro = oro;
    }

    public int ticks() {
        return ticks;
    }

    /** Astro que produce la receta, null en Kilonova. */
    public TipoAstro resultado() {
        return resultado;
    }

    public int materia() {
        return materia;
    }

    public int oro() {
        return oro;
    }

    /**
     * Sólo Estelar consume Materia Oscura. Supermasivo gasta Gravitones.
     */
    public boolean usaOscura() {
        return this == ESTELAR;
    }

    public boolean usaGravitones() {
        return this == SUPERMASIVO;
    }

    public int astros() {
        return switch (this) {
            case ESTELAR -> 1;
            case KILONOVA -> 2;
            case SUPERMASIVO -> 4;
        };
    }

    /** Indica si el tipo de astro sirve para la receta. */
    public boolean acepta(TipoAstro astro) {
        return switch (this) {
            case ESTELAR -> astro == TipoAstro.PULSAR;
            case KILONOVA -> astro == TipoAstro.PULSAR || astro == TipoAstro.MAGNETAR;
            case SUPERMASIVO -> astro == TipoAstro.AGUJERO_NEGRO_ESTELAR;
        };
    }

    /** Tier del astro que produce la receta, 0 si no produce ninguno. */
    public int tierCelda() {
        // The result is null only for Kilonova.
        return resultado == null ? 0 : resultado.tier();
    }

    /** Receta que coincide con los astros dados, null si no hay ninguna. */
    public static RecetaColapsador de(TipoAstro... astros) {
        // Null entries are empty slots and are skipped, so position doesn't matter.
        int total = 0;
        int pulsares = 0;
        int neutrones = 0;
        int agujeros = 0;
        for (TipoAstro astro : astros) {
            if (astro == null) {
                continue;
            }
            total++;
            if (astro == TipoAstro.PULSAR) {
                pulsares++;
            }
            // A pulsar counts both as a pulsar and as a neutron astro.
            if (astro == TipoAstro.PULSAR || astro == TipoAstro.MAGNETAR) {
                neutrones++;
            }
            if (astro == TipoAstro.AGUJERO_NEGRO_ESTELAR) {
                agujeros++;
            }
        }
        if (total == 4 && agujeros == 4) {
            return SUPERMASIVO;
        }
        // The exact total keeps recipes from overlapping. One pulsar gives Estelar, while two
        // pulsars give Kilonova. A pulsar plus any other astro matches nothing.
        if (total == 1 && pulsares == 1) {
            return ESTELAR;
        }
        if (total == 2 && neutrones == 2) {
            return KILONOVA;
        }
        return null;
    }
}
