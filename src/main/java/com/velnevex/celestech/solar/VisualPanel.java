package com.velnevex.celestech.solar;

/**
 * El estado con el que se dibuja el panel en el cliente.
 */
public class VisualPanel {

    /** Si ya se ha colocado la pose inicial. */
    public boolean iniciado;

    /** El giro. */
    public float giro;
    /** El hundimiento. */
    public float inclinacion;
    /** Las velocidades del movimiento. */
    public float velGiro;
    /**
     * Velocities kept between frames so the pose can ease toward its target.
     */
    public float velInclinacion;

    /** El momento del último fotograma. */
    public long ultimoFotograma;
}
