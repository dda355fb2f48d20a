/*
 * Keeps one looping foundry sound alive per machine through BucleSonoro.mantener, storing the
 * active loops in a map keyed by machine. tick must run on each frame or tick so that the loop's
 * volume and position stay current.
 */
package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.fundicion.FaseFundicion;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Sonidos de la fundición: bucle que suena sólo en FUNDIENDO con volumen
 * positivo, escalado por {@code volumenOs()}.
 */
public final class SonidosFundicion {

    private static final Map<FundicionBE, BucleSonoro<FundicionBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosFundicion() {
    }

    public static void tick(FundicionBE f) {
        // The sound comes from 3 blocks above the block's centre.
        Vec3 p = Vec3.atCenterOf(f.getBlockPos()).add(0, 3, 0);
        // The 0.01 floor keeps the base volume positive, while the condition still stops the loop
        // when volumenOs is 0.
        BucleSonoro.mantener(BUCLE, f, ModSonidos.FUNDICION_BUCLE.get(),
                0.4F * Math.max(0.01F, f.volumenOs()), p,
                b -> b.fase() == FaseFundicion.FUNDIENDO && b.volumenOs() > 0, 0.05F, 0.12F);
    }
}
