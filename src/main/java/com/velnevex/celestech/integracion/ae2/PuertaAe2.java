package com.velnevex.celestech.integracion.ae2;

import net.neoforged.fml.ModList;

/**
 * Puerta de la integración con Applied Energistics 2: dice si la mod está cargada.
 */
public final class PuertaAe2 {

    public static final String ID = "ae2";

    private PuertaAe2() {}

    public static boolean activa() {
        // ModList can be null early during loading; that counts as inactive.
        return ModList.get() != null && ModList.get().isLoaded(ID);
    }
}
