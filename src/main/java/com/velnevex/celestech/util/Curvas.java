package com.velnevex.celestech.util;

/**
 * Curvas de suavizado compartidas por las luces, el cielo y las animaciones.
 */
public final class Curvas {

	private Curvas() {}

	/** Paso suave (smoothstep) de 0 a 1, con x recortado a [0, 1]. */
	public static float suave(float x) {
		float t = Math.max(0.0F, Math.min(1.0F, x));
		return t * t * (3.0F - 2.0F * t);
	}

	/** Paso suave entre los bordes a y b: 0 antes de a, 1 después de b. */
	public static float suave(float a, float b, float x) {
		return suave((x - a) / (b - a));
	}

	/** El cuadrado. */
	public static float sq(float x) {
		return x * x;
	}

	/** Latido de 0 a 1: subida rápida y caída exponencial lenta, hz latidos por segundo. */
	public static float latido(float t, float hz) {
		// f is the fractional part of t * hz and stays in [0, 1) even for negative t, because
		// floor rounds down. For example, t = 1.3 and hz = 2 give f = 0.6.
		float f = t * hz - (float) Math.floor(t * hz);
		// The rise takes the first 15% of each beat. At f = 0.15 both branches give 1, so there is
		// no jump. By f = 1 the value has decayed to exp(-3.4), about 0.033.
		return f < 0.15F ? f / 0.15F : (float) Math.exp(-(f - 0.15F) * 4.0F);
	}
}
