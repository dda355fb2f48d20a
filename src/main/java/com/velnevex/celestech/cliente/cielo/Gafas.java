package com.velnevex.celestech.cliente.cielo;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * ¿Lleva el jugador el visor puesto? Vale en la cabeza o, si Curios está cargado, en cualquiera de
 * sus ranuras.
 */
public final class Gafas {

    /** Estado forzado: las gafas cuentan como puestas. */
    private static boolean forzadas;

    private Gafas() {}

    /** Las gafas se consideran puestas y el cielo se dibuja (para probar y mostrar; se apaga igual). */
    public static void forzar(boolean si) {
        forzadas = si;
    }

    public static boolean puestas(@Nullable Player jugador) {
        // A null player never counts as wearing the goggles, even when they are forced on.
        if (jugador == null) return false;
        // The forced state overrides the item check in every slot.
        if (forzadas) return true;
        // visor en la cabeza
        if (com.velnevex.celestech.visor.VisorDatos.esVisor(jugador.getItemBySlot(EquipmentSlot.HEAD))) {
            return true;
        }
        // ¿o en alguna ranura de Curios?
        if (com.velnevex.celestech.compat.CompatCurios.CARGADO
                && !com.velnevex.celestech.compat.CompatCurios.primero(jugador, com.velnevex.celestech.visor.VisorDatos::esVisor)
                        .isEmpty()) {
            return true;
        }
        return false;
    }
}
