package com.velnevex.celestech.util;

/**
 * Tiempos para animaciones a partir del tiempo del mundo, acotados para que
 * los float no pierdan precisión.
 */
public final class RelojAnimacion {
	/** Tres días de juego, en tics. */
	public static final long VUELTA = 72000L;

	private RelojAnimacion() {}

	/** El tiempo del mundo como un reloj que vuelve a empezar cada {@link #VUELTA} tics. */
	public static float ticks(long tiempoMundo, float partialTick) {
		// floorMod keeps the result in 0..71999 even for negative times, where a float still has
		// whole-tick precision.
		return Math.floorMod(tiempoMundo, VUELTA) + partialTick;
	}

	/** Los {@link #ticks} en segundos, a 20 tics por segundo. */
	public static float segundos(long tiempoMundo, float partialTick) {
		return ticks(tiempoMundo, partialTick) / 20F;
	}

	/** Los tics transcurridos desde {@code inicio}, sin dar la vuelta. */
	public static float desde(long tiempoMundo, long inicio, float partialTick) {
		// Does not wrap; large gaps lose float precision.
		return tiempoMundo - inicio + partialTick;
	}

	/** El tiempo del mundo sin recortar, en doble precisión. */
	public static double exacto(long tiempoMundo, float partialTick) {
		return (double) tiempoMundo + partialTick;
	}

	/**
	 * Si el reloj volvió a empezar entre dos lecturas; el margen de un tic
	 * tolera el partial tick.
	 */
	public static boolean dioLaVuelta(float antes, float ahora) {
		// A wrap drops the value by about 72000, and a margin of one tic tolerates partial-tick
		// jitter.
		return ahora < antes - 1F;
	}
}
