package com.velnevex.celestech.silla;

import java.util.ArrayList;
import java.util.List;

/**
 * Aviso de qué zócalos alcanza la silla según su tier, como claves de traducción para mostrarlo
 * al jugador.
 */
public final class ReglasZona {
    /** Cuántos zócalos hay en total. */
    public static final int ZOCALOS = 3;
    private static final String BASE = "gui.celestech.silla_cirugia.";

    private ReglasZona() {}

    /** Zócalos a los que llega la silla (1 a 3), con tier ya acotado. */
    public static int abiertos(int tier) {
        // Clamps both ends: tier 0 or negative still opens zone 1, and tier 5 opens 3.
        return Math.max(1, Math.min(ZOCALOS, tier));
    }

    /** Los zócalos que este tier NO alcanza (índice 1 a 3). Vacío con tier 3 o más. */
    public static List<Integer> bloqueados(int tier) {
        List<Integer> r = new ArrayList<>();
        // Tier 1 gives [2, 3], tier 2 gives [3], tier 3 or more gives an empty list.
        for (int k = abiertos(tier) + 1; k <= ZOCALOS; k++) r.add(k);
        return r;
    }

    /** Una línea traducible diciendo hasta qué zócalo llega esta silla. */
    public static List<String> puede(int tier) {
        int n = abiertos(tier);
        // One key per opened count; adding zones above 3 would need more keys here.
        return List.of(BASE + (n == 1 ? "puede.uno" : n == 2 ? "puede.dos" : "puede.tres"));
    }

    /** Una línea traducible por cada zócalo que queda bloqueado. Vacía con tier máximo. */
    public static List<String> noPuede(int tier) {
        List<String> r = new ArrayList<>();
        // Keys are numbered from 1, matching the indices from bloqueados.
        for (int k : bloqueados(tier)) r.add(BASE + "nopuede.zocalo" + k);
        return r;
    }
}
