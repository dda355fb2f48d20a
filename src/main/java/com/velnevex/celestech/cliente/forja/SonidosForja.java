package com.velnevex.celestech.cliente.forja;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.forja.EstadoForja;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Sonidos de la forja (cliente). */
public final class SonidosForja {
    private static final Map<ForjaBE, BucleSonoro<ForjaBE>> BUCLE = new MapaDeMaquinas<>();
    private SonidosForja() {}

    /** Mantiene el bucle sonoro mientras la forja está forjando. */
    public static void tick(ForjaBE f) {
        // The sound source is placed 1.5 blocks above the block's centre.
        Vec3 p = Vec3.atCenterOf(f.getBlockPos()).add(0, 1.5, 0); // por encima del bloque
        // The volume floor of 0.01 applies only to the volume; the loop condition still stops the
        // sound when the OS volume is 0 or the forge is stopped.
        BucleSonoro.mantener(BUCLE, f, ModSonidos.FORJA_BUCLE.get(), 0.4f * Math.max(0.01f, f.volumenOs()),
                p, b -> b.estado() == EstadoForja.FORJANDO && b.volumenOs() > 0 && !b.parada(), 0.035f, 0.06f);
    }
}
