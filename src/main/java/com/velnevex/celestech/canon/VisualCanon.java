package com.velnevex.celestech.canon;

import org.joml.Matrix4f;

/** Estado de la montura que solo se usa para dibujar. */
public class VisualCanon {

    /** La puntería que se dibuja, con su rampa y su masa. */
    public final Punteria punteria = new Punteria(Punteria.ELEVACION_MAXIMA + 5.0F);

    /** Si ya se ha inicializado. */
    public boolean iniciado;

    public long ultimoFotograma;

    public float intensidad;

    public float lanzamiento;

    public float carga;

    public final Matrix4f capsula = new Matrix4f();

    public final Matrix4f tubo = new Matrix4f();

    public float destello;

    /** El estado del cuadro anterior. */
    public int estadoPrevio;

    /** La boca del cañón. */
    public double bocaX;
    public double bocaY;
    public double bocaZ;

    /** Dirección del disparo. */
    public float dirX;
    public float dirY;
    public float dirZ;

    public long ultimoDibujo;

    public float tiempo;
    public float flexElev;
    public float flexGiro;
    public float velFlexElev;
    public float velFlexGiro;
    public float vibraElev;
    public float vibraGiro;

    /** El estado visto para la flexión (ordinal, -1 si no visto). */
    public int estadoFlex = -1;

    /** El ángulo que se dibuja: la puntería más la flexión y la vibración. */
    public float elevacionVista() {
        // Flex and vibration are added only for display and never feed back into the aim.
        return punteria.elevacion + flexElev + vibraElev;
    }

    public float giroVista() {
        return punteria.giro + flexGiro + vibraGiro;
    }
}
