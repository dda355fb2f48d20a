/*
 * Mutable per-instance fields with no logic of their own: a Punteria, a start flag, long
 * timestamps, and float and double values, including three- and five-element arrays.
 */
package com.velnevex.celestech.condensador;

import com.velnevex.celestech.canon.Punteria;

public class VisualCondensador {

	public final Punteria punteria = new Punteria();
	public boolean iniciado;
	public long ultimoFotograma;

	public final float[] anillos = new float[3];
	public float remolino;
	public final float[] galaxia = new float[5];
	public float giro;
	public float chorro;
	public float agitacion;
	public double bocaX;
	public double bocaY;
	public double bocaZ;
	public float dirX;
	public float dirY;
	public float dirZ;
	public long ultimoDibujo;
	public float lanzamiento;
	public float tiempo;
	public long ultimoEfecto;
}
