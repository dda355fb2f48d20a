package com.velnevex.celestech.cliente.colector;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.colector.FaseColector;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Sonido del colector: bucle continuo mientras trabaja con volumen del OS
 *  mayor que cero. */
public final class SonidosColector {

    /**
     * One loop per machine; the loop holds the machine as its key.
     */
    private static final Map<ColectorOscuraBE,
            BucleSonoro<ColectorOscuraBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosColector() {}

    public static void tick(ColectorOscuraBE c) {
        // The sound source sits 2 blocks above the block's bottom center.
        Vec3 p = Vec3.atBottomCenterOf(c.getBlockPos()).add(0, 2, 0);
        // Volumen base escalado por el ajuste del OS, con un mínimo.
        float nivel = 0.35f * Math.max(0.01f, c.volumenOs());
        BucleSonoro.mantener(BUCLE, c, ModSonidos.COLECTOR_BUCLE.get(), nivel, p,
                co -> co.fase() == FaseColector.TRABAJANDO && co.volumenOs() > 0f, 0.035f, 0.06f);
    }
}
