package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

/**
 * Sonido del hangar: una espera discretita en bucle mientras no se está construyendo
 * ni desmontando.
 */
public final class SonidosHangar {

    /**
     * Keeps one sound loop per hangar between ticks.
     */
    private static final Map<HangarBE, BucleSonoro<HangarBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosHangar() {
    }

    /**
     * Called every tick; the quiet loop plays only while the hangar is neither building nor
     * dismantling.
     */
    public static void tick(HangarBE h) {
        BucleSonoro.mantener(BUCLE, h, ModSonidos.HANGAR_ESPERA.get(), 0.20f,
                h.enMundo(0, 50.0f, 0),
                x -> !x.enConstruccion() && !x.enDesmontaje(),
                0.03f, 0.08f);
    }
}
