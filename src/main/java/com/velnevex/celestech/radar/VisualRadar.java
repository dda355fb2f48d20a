package com.velnevex.celestech.radar;

import org.joml.Matrix4f;

/** Estado visual del radar: orientación y animación. */
public class VisualRadar {
    /**
     * Set to true once the state has been initialized on the first frame.
     */
    public boolean iniciado;
    public float yaw;
    public float inclinacion;
    public float velYaw;
    public float velInclinacion;
    public long ultimoFotograma;
    public float intensidad;

    public float lanzamiento;

    public float destello;

    public int estadoPrevio;

    public float escaneo;

    /** Origen y dirección del rayo. */
    public double inicioX;
    public double inicioY;
    public double inicioZ;
    public float dirX;
    public float dirY;
    public float dirZ;
    /**
     * -1 means no star is assigned.
     */
    public int estrella = -1;
    public long ultimoDibujo;

    /** Matriz del plato. */
    public final Matrix4f plato = new Matrix4f();

    public float tiempo;
}
