package com.velnevex.celestech.guia;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Categoría de los planos de la tableta.
 *
 * Si una categoría tiene un único miembro, no justifica pestaña y sus planos
 * se quedan en {@link #VARIOS}.
 */
public enum CategoriaPlano {
    GENERADORES("generadores"),
    ALMACENES("almacenes"),
    FABRICADORES("fabricadores"),
    ASTROS("astros"),
    ESPACIAL("espacial"),
    IMPLANTES("implantes"),
    VARIOS("varios");

    private final String id;

    CategoriaPlano(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component nombre() {
        return Component.translatable("categoria.celestech.plano." + id);
    }

    /** Categoría natural —necesaria antes de mirar cuántos planos comparten—. */
    public static CategoriaPlano asignada(Plano p) {
        // No VARIOS case, so de() only returns VARIOS through the count rule or this early check.
        return switch (p) {
            case PANEL_SOLAR, REACTOR_ENANAS, CRISOL_GIGANTES, ESTABILIZADOR_NEUTRONES, MOTOR_PENROSE ->
                GENERADORES;
            case BANCO, BANCO_4, BANCO_5, BANCO_6 -> ALMACENES;
            case FABRICADOR, FUNDICION, FORJA, CONDENSADOR -> FABRICADORES;
            case RADAR, CANON, CAMARA_SUPERNOVA, COLAPSADOR, COLECTOR, COMPACTADOR, INYECTOR ->
                ASTROS;
            case HANGAR, ASTILLERO_COHETES, PLATAFORMA_LANZAMIENTO -> ESPACIAL;
            case SILLA_CIRUGIA -> IMPLANTES;
        };
    }

    /**
     * Counts plans per natural category; categories with no plan are absent from the map, hence
     * getOrDefault in de().
     */
    private static Map<CategoriaPlano, Integer> cuantas() {
        Map<CategoriaPlano, Integer> cuentas =
            new EnumMap<>(CategoriaPlano.class);
        for (Plano p : Plano.values()) cuentas.merge(asignada(p), 1, Integer::sum);
        return cuentas;
    }

    /** Categoría REAL del plano: su natural solo si la comparten al menos dos planos. */
    public static CategoriaPlano de(Plano p) {
        CategoriaPlano cat = asignada(p);
        if (cat == VARIOS) return VARIOS;
        // Recounts every plan on each call; with the table as shown only SILLA_CIRUGIA is alone in
        // its category, so it falls into VARIOS.
        return cuantas().getOrDefault(cat, 0) >= 2 ? cat : VARIOS;
    }

    /** Solo las que tienen pestaña: las que se quedan vacías no aparecen. */
    public static CategoriaPlano[] visibles() {
        // Calls de() per plan per category, each rebuilding the counts, so cost grows with
        // categories times plans squared; an emptied category simply drops out of the tabs.
        return Arrays.stream(values())
            .filter(c -> Arrays.stream(Plano.values())
                    .anyMatch(p -> de(p) == c))
            .toArray(CategoriaPlano[]::new);
    }
}
