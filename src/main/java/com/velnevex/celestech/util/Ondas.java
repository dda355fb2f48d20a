package com.velnevex.celestech.util;

import net.minecraft.util.Mth;

/**
 * Seno y coseno de ángulos grandes en doble precisión: el ángulo se reduce a
 * [0, 2π) antes de pasarlo a float, para no perder precisión.
 */
public final class Ondas {
	private Ondas() {}

	/** Lleva el ángulo a [0, 2π). */
	public static float reducir(double angulo) {
		// Reduced in double so large angles keep precision before the cast; % keeps the sign,
		// hence the correction below.
		double r = angulo % (Math.PI * 2D);
		if (r < 0D) r += Math.PI * 2D;
		return (float) r;
	}

	/** Seno de cualquier ángulo, reducido antes a [0, 2π). */
	public static float sin(double angulo) {
		return Mth.sin(reducir(angulo));
	}

	/** Coseno de cualquier ángulo, reducido antes a [0, 2π). */
	public static float cos(double angulo) {
		return Mth.cos(reducir(angulo));
	}
}
