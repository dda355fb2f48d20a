package com.velnevex.celestech.implantes;

import com.velnevex.celestech.banco.BancoBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * El módulo de INDUCCIÓN: recarga por proximidad desde un Banco formado a {@value #RADIO}
 * bloques como mucho.
 */
final class Induccion {

    /** Radio de búsqueda del Banco. */
    private static final int RADIO = 4;

    private Induccion() {
    }

    /**
     * Extrae del primer Banco formado con energía que encuentre en el radio lo menor entre
     * {@code maximo} y el hueco que le queda al cuerpo. {@code 0} si no hay Banco o no cabe nada.
     */
    static double recargar(Player p, double maximo) {
        BlockPos centro = p.blockPosition();
        // A cube of 9×9×9 positions around the player, traversed in order; the first eligible Bank
        // wins even if it is not the nearest.
        for (BlockPos pos : BlockPos.betweenClosed(centro.offset(-RADIO, -RADIO, -RADIO),
                centro.offset(RADIO, RADIO, RADIO))) {
            if (!(p.level().getBlockEntity(pos) instanceof BancoBE banco) || !banco.isFormado() || banco.energia() == null) {
                continue;
            }
            // Clamped to the remaining room in the body and to int range; e.g. maximum 100 with 40
            // room left asks for 40.
            int pedir = (int) Math.min(Integer.MAX_VALUE, Math.round(Math.min(maximo, EnergiaCuerpo.capacidad(p) - EnergiaCuerpo.energia(p))));
            // Body already full: it stops without trying other Banks.
            if (pedir <= 0) return 0;
            // Returns what was actually extracted, which can be less than asked for; the body's
            // energy is not increased here.
            return banco.energia().extractEnergy(pedir, false);
        }
        return 0;
    }
}
