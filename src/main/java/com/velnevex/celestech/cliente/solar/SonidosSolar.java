package com.velnevex.celestech.cliente.solar;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarBE;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Bucle sonoro mientras el panel sigue al sol y produce; calla si el volumen del OS es cero,
 * con los fundidos que gestiona {@link BucleSonoro}.
 */
public final class SonidosSolar {

    private static final Map<PanelSolarBE, BucleSonoro<PanelSolarBE>> BUCLE = new MapaDeMaquinas<>();

    private SonidosSolar() {}

    public static void tick(PanelSolarBE p) {
        // The sound source sits two blocks above the block center, near the raised panel.
        Vec3 c = Vec3.atCenterOf(p.getBlockPos()).add(0, 2, 0);
        BucleSonoro.mantener(BUCLE, p, ModSonidos.SOLAR_BUCLE.get(),
                0.3f * Math.max(0.01f, p.volumenOs()), c,
                b -> b.volumenOs() > 0f && b.estado() == EstadoPanel.SIGUIENDO && b.produccion() > 0, 0.04f, 0.07f);
    }
}
