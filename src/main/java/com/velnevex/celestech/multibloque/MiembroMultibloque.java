package com.velnevex.celestech.multibloque;

/**
 * Pieza de un multibloque con un tier de carcasa.
 */
public interface MiembroMultibloque {
    /**
     * Zero marks a piece that does not limit the tier.
     */
    int tierCarcasa();
}
