package com.velnevex.celestech.fabricador.celula;

/**
 * Las referencias de la celda que el guion fija para un instante.
 */
public final class Objetivo {
    /**
     * Initial value: both arms parked, as in the garage.
     */
    public final BrazoCelula.Pose[] brazo = {BrazoCelula.aparcado(0), BrazoCelula.aparcado(1)};
    /**
     * elev and halo start at 14, the value to which ENTREGAR returns the plate.
     */
    public double pinza, herramienta, giro, elev = 14;
    public boolean giroRelativo;
    public double halo = 14;

    // --- EL GARAJE ---
    /** Intensidad de las bobinas, 0..1. */
    public double bobinas = 0;
    /** Apertura de las dos compuertas del garaje. */
    public final double[] puerta = new double[2];
    // --- EL PUERTO ---
    public double puerto = 0, lanzaderaX = 0, gancho = 0, pala = 0, salida = 0, trampilla = 0;
    /** El cartucho en uso, o -1 si ninguno. */
    public int cartucho = -1;
    /** Altura del puerto. */
    public double puertoAlto = 18.978125000000002;
    // --- LOS CAJONES ---
    /** Apertura de los 3 cajones. */
    public final double[] cajon = new double[3];
    /**
     * Field intensity, 0..1 in the script.
     */
    public double campo;
    /** Estado de cada unión: 0 sin unir, 0.5 a medias, 1 unida. */
    public final double[] union = new double[6];
    /** Altura de la pieza. */
    public double piezaAlto = 3;
    public double laser = 0;
}
