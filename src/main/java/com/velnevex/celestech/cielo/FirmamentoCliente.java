/*
 * Holds the client's copy of the server's sky in static fields. actualizar replaces all three
 * collections at once, and the getters and porId read whatever the last update left. Until the
 * first update, every collection is empty.
 */
package com.velnevex.celestech.cielo;

import com.velnevex.celestech.astro.TipoAstro;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Copia del firmamento del servidor en el cliente. */
public final class FirmamentoCliente {

    private static List<EstrellaCielo> estrellas = List.of();
    private static Set<TipoAstro> descubiertos = EnumSet.noneOf(TipoAstro.class);
    private static List<Remanente> remanentes = List.of();

    private FirmamentoCliente() {
    }

    public static void actualizar(List<EstrellaCielo> nuevas, List<TipoAstro> atlas, List<Remanente> restos) {
        estrellas = List.copyOf(nuevas);
        remanentes = List.copyOf(restos);
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty atlas
        // gets a fresh empty set. The star and remnant lists are copied, so later changes to the
        // caller's lists do not show here.
        descubiertos = atlas.isEmpty() ? EnumSet.noneOf(TipoAstro.class) : EnumSet.copyOf(atlas);
    }

    /** Los remanentes que envió el servidor. */
    public static List<Remanente> remanentes() {
        return remanentes;
    }

    public static List<EstrellaCielo> estrellas() {
        return estrellas;
    }

    /** ¿Ya se descubrió este tipo? */
    public static boolean descubierto(TipoAstro tipo) {
        return descubiertos.contains(tipo);
    }

    @Nullable
    public static EstrellaCielo porId(int id) {
        for (EstrellaCielo e : estrellas) {
            if (e.id() == id) {
                return e;
            }
        }
        return null;
    }
}
