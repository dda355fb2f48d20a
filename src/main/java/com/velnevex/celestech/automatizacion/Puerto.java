package com.velnevex.celestech.automatizacion;

import net.minecraft.network.chat.Component;

/**
 * Un puerto de una máquina donde se acopla un conducto de {@code tipo}. {@code id} lo
 * identifica; {@code entra}/{@code sale} indican en qué sentidos permite el paso;
 * {@code orden} elige su color de {@code COLORES}.
 */
public record Puerto(String id, TipoPuerto tipo, boolean entra, boolean sale,
                     Component nombre, int indice, int orden) {

    /**
     * ARGB colors stored as signed ints; the alpha bit makes them negative.
     */
    public static final int[] COLORES = {
            -867792, -12870401, -1750963, -12139665, -6001409, -854794, -30148, -10554684
    };

    /** Color del puerto (ARGB) según su orden. */
    public int color() { return COLORES[Math.floorMod(orden, COLORES.length)]; }
}
