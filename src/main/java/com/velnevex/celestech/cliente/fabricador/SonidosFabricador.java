/*
 * Each tick passes a fabricator to BucleSonoro.mantener with the loop sound, a volume, a point 1.5
 * blocks above the block centre, and a predicate that holds only while it works, has volumenOs
 * above zero and is not stopped.
 */
package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Bucle de sonido del fabricador mientras trabaja. */
public final class SonidosFabricador {

    private SonidosFabricador() {}

    private static final Map<FabricadorBE, BucleSonoro<FabricadorBE>> BUCLE = new MapaDeMaquinas<>();

    public static void tick(FabricadorBE f) {
        Vec3 p = Vec3.atCenterOf(f.getBlockPos()).add(0, 1.5, 0);
        // Math.max keeps the volume at least 0.003 even when volumenOs is zero.
        BucleSonoro.mantener(BUCLE, f, ModSonidos.FABRICADOR_BUCLE.get(),
                0.3f * Math.max(0.01f, f.volumenOs()), p,
                b -> b.trabajando() && b.volumenOs() > 0 && !b.parada(), 0.04f, 0.08f);
    }

}
