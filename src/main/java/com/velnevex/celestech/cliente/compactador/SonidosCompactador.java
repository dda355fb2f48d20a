package com.velnevex.celestech.cliente.compactador;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Sonido del compactador: mantiene el <strong>bucle de compresión</strong> mientras el
 * compactador trabaja y el volumen de su OS está sobre 0. Ver
 * {@link com.velnevex.celestech.cliente.comun.BucleSonoro}.
 */
public final class SonidosCompactador {

    /**
     * One sound loop is kept per compactor.
     */
    private static final Map<CompactadorBE, BucleSonoro<CompactadorBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosCompactador() {
    }

    /** Tick cliente por compactador: rige el bucle de compresión. */
    public static void tick(CompactadorBE c) {
        // The sound comes from 1.2 blocks above the center of the block's base.
        Vec3 p = Vec3.atBottomCenterOf(c.getBlockPos()).add(0, 1.2, 0);
        BucleSonoro.mantener(BUCLE, c, ModSonidos.COMPACTADOR_BUCLE.get(),
                0.4f * Math.max(0.01f, c.volumenOs()), p,
                b -> b.trabajando() && b.volumenOs() > 0f, 0.045f, 0.07f);
    }
}
