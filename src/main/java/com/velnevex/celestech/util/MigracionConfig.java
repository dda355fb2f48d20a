package com.velnevex.celestech.util;

import java.util.List;

/**
 * Migra una lista de configuración guardada a los valores por omisión nuevos
 * solo si el jugador no la había tocado.
 */
public final class MigracionConfig {
	private MigracionConfig() {}

	/**
	 * Si lo guardado sigue siendo el valor por omisión antiguo, se cambia al
	 * nuevo; si ha sido tocado, se deja como está.
	 *
	 * @param guardada lo que había guardado
	 * @param antigua  el valor por omisión antiguo
	 * @param nueva    el valor por omisión de hoy
	 */
	public static List<Integer> migrar(List<? extends Integer> guardada, List<Integer> antigua, List<Integer> nueva) {
		// Copied so later changes to the given list do not reach the result; when it equals the
		// old default, the new default itself is returned.
		return guardada.equals(antigua) ? nueva : List.copyOf(guardada);
	}
}
