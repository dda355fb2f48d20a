package com.velnevex.celestech.cliente.inyector;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.inyector.InyectorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * El zumbido del inyector mientras trabaja.
 */
public final class SonidosInyector {

    /**
     * Keeps one sound loop per injector between ticks.
     */
    private static final Map<InyectorBE, BucleSonoro<InyectorBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosInyector() {
    }

    public static void tick(InyectorBE i) {
        // El sonido sale un poco por encima de la base del bloque.
        Vec3 p = Vec3.atBottomCenterOf(i.getBlockPos()).add(0, 0.6, 0);
        BucleSonoro.mantener(BUCLE, i, ModSonidos.INYECTOR_BUCLE.get(), 0.4f,
                p, InyectorBE::trabajando, 0.045f, 0.07f);
    }
}
