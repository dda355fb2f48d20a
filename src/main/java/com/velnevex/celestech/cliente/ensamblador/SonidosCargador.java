package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.ensamblador.CargadorEstructurasBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Sonido del cargador de estructuras en el cliente: el bucle de trabajo mientras
 * monta un plano (el arranque y el final los suena el servidor).
 */
public final class SonidosCargador {

    /**
     * There is one loop entry per loader block entity on the client.
     */
    private static final Map<CargadorEstructurasBE, BucleSonoro<CargadorEstructurasBE>> BUCLE =
            new MapaDeMaquinas<>();

    private SonidosCargador() {}

    public static void tick(CargadorEstructurasBE c) {
        // Nothing plays until the block entity has a level.
        if (c.getLevel() == null) return;
        // The sound comes from half a block above the block's centre.
        Vec3 centro = Vec3.atCenterOf(c.getBlockPos()).add(0, 0.5, 0);
        // The loop runs only while trabajando is true for this loader. The arranque and final
        // sounds are not played here.
        BucleSonoro.mantener(BUCLE, c, ModSonidos.CARGADOR_BUCLE.get(), 0.45f, centro,
                CargadorEstructurasBE::trabajando, 0.04f, 0.07f);
    }
}
