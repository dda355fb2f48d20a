package com.velnevex.celestech.cliente.comun;

import net.minecraft.util.Mth;

/**
 * Geometría del planisferio: dónde cae en pantalla un astro de altura y acimut dados. El cenit
 * está en el centro, el horizonte en el borde de radio {@code r} y el norte arriba.
 */
public final class Planisferio {
    private Planisferio() {}

    public static int[] posicion(int cx, int cy, int r, float altura, float acimut) {
        // Linear in altitude: 90 gives the centre, 0 the rim, negative altitudes fall outside r.
        float rr = (90f - altura) / 90f * r;
        float az = acimut * Mth.DEG_TO_RAD;
        // Screen y grows downward, hence the minus: acimut 0 goes up and 90 to the right.
        return new int[]{Math.round(cx + rr * Mth.sin(az)), Math.round(cy - rr * Mth.cos(az))};
    }
}
