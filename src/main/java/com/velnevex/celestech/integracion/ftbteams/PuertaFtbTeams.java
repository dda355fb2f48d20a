package com.velnevex.celestech.integracion.ftbteams;

import net.neoforged.fml.ModList;

/** Detecta si FTB Teams esta instalado. No carga ninguna clase de el. */
public final class PuertaFtbTeams {

    /** ID del mod FTB Teams. */
    public static final String ID = "ftbteams";

    private PuertaFtbTeams() {
    }

    /** Esta instalado FTB Teams en el juego? */
    public static boolean activa() {
        // Checks for a null ModList first, so calling this before the mod list exists returns
        // false instead of throwing.
        return ModList.get() != null && ModList.get().isLoaded(ID);
    }
}
