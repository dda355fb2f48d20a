package com.velnevex.celestech.forja;

/**
 * Estados de la forja.
 *
 * <ul>
 *   <li><code>INACTIVA</code>: la forja está parada.</li>
 *   <li><code>FORJANDO</code>: la forja está trabajando.</li>
 *   <li><code>COMPLETADA</code>: la forja ha terminado.</li>
 *   <li><code>APAGANDO</code>: la forja se está apagando.</li>
 * </ul>
 *
 * @see ForjaBE
 */
public enum EstadoForja {
        /**
         * Order matters: the menu syncs and reads these states by ordinal, so reordering changes
         * what the screen shows.
         */
        INACTIVA,
        FORJANDO,
        COMPLETADA,
        APAGANDO;

        /** Duración en ticks del estado; 0 en los que no tienen duración fija. */
        public int duracion() {
                // COMPLETADA lasts 120 ticks and APAGANDO 80, which is 6 s and 4 s at 20 ticks per
                // second; the other states return 0 because they have no fixed duration.
                return switch (this) {
                        case COMPLETADA -> 120;  // 6 s
                        case APAGANDO -> 80;     // 4 s
                        default -> 0;
                };
        }

}
