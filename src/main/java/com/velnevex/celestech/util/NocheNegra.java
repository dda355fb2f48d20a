package com.velnevex.celestech.util;

/**
 * Los factores con los que la noche se oscurece hasta casi el negro, sin bajar
 * de {@link #SUELO}.
 */
public final class NocheNegra {
	/** Lo que queda de luz en la noche más oscura. */
	public static final float SUELO = 0.2F;

	private NocheNegra() {}

	/** El brillo del cielo entre 0 y 1, a partir del coseno de la hora. */
	public static float brillo(float cosenoDeLaHora) {
		// Clamped to 0..1; cos = 0 (the horizon) gives 0.5, and it saturates at cos ≥ 0.25 or ≤
		// -0.25.
		return Math.max(0.0F, Math.min(1.0F, cosenoDeLaHora * 2.0F + 0.5F));
	}

	/** El factor de rojo y verde para un brillo dado. */
	public static float factorRojoVerde(float brillo) {
		// b/(0.94b+0.06) maps 0 to 0 and 1 to 1, rising fast near zero; for example, b=0.1 gives
		// about 0.65.
		return mezclar(brillo / (brillo * 0.94F + 0.06F));
	}

	/** El factor azul, que cae un punto más de prisa que los otros dos. */
	public static float factorAzul(float brillo) {
		// The larger constant darkens blue more; b=0.1 gives about 0.53 before the floor is added.
		return mezclar(brillo / (brillo * 0.91F + 0.09F));
	}

	private static float mezclar(float sinSuelo) {
		// Maps 0 to SUELO and 1 to 1, so light never drops below 0.2.
		return SUELO + (1.0F - SUELO) * sinSuelo;
	}
}
