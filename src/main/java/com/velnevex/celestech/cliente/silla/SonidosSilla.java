/*
 * Keeps a looping sound per chair through BucleSonoro.mantener, with one map from chair to loop
 * shared by all chairs.
 */
package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.silla.EstadoSilla;
import com.velnevex.celestech.silla.SillaCirugiaBE;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Mantiene el bucle sonoro de la silla mientras está funcionando.
 */
public final class SonidosSilla {
    private static final Map<SillaCirugiaBE, BucleSonoro<SillaCirugiaBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosSilla() {
    }

    public static void tick(SillaCirugiaBE s) {
        // The sound comes from 0.7 blocks above the block's centre.
        Vec3 p = Vec3.atCenterOf(s.getBlockPos()).add(0, 0.7, 0);
        // The test keeps the loop going only while the chair's state is FUNCIONANDO.
        BucleSonoro.mantener(BUCLE, s, ModSonidos.SILLA_BUCLE.get(), 0.4f, p,
                b -> b.estado() == EstadoSilla.FUNCIONANDO, 0.04f, 0.07f);
    }
}
