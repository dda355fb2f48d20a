package com.velnevex.celestech.solar;

/**
 * El ciclo de vida del {@link PanelSolarBE}: las posturas del panel y los
 * movimientos de despliegue y repliegue que las separan.
 * <pre>
 *     GUARDADO ──▶ SALIENDO ──▶ SIGUIENDO ⇄ NIVELANDO ──▶ GUARDANDOSE ──▶ GUARDADO
 * </pre>
 * Cada movimiento tiene una duración propia ({@code TICKS_*}) y al terminar
 * pasa al estado que le sigue.
 */
public enum EstadoPanel {
    /** Doblado dentro del bloque: no produce. */
    GUARDADO,
    /** Abriendo compuertas, sacando el mástil y desplegando las alas. */
    SALIENDO,
    /** Fuera y mirando al sol: es el que produce energía. */
    SIGUIENDO,
    /** Sin poder producir: espera un rato antes de guardarse, por si vuelve a poder. */
    NIVELANDO,
    /** Plegando las alas, bajando el mástil y cerrando las compuertas. */
    GUARDANDOSE;

    /**
     * @return si el panel está fuera del bloque (también durante los movimientos).
     */
    public boolean fuera() {
        // Movement states count as "out" too, so only GUARDADO is fully inside the block.
        return this != GUARDADO;
    }

    /** Los <em>ticks</em> que dura cada movimiento. */
    public static final int TICKS_SALIR = 160;
    /**
     * This is the wait in NIVELANDO before folding, not an animation length; SIGUIENDO and
     * NIVELANDO share the open pose.
     */
    public static final int TICKS_NIVELAR = 80;
    /**
     * The server switches state after this many ticks. The GUARDANDOSE sound cues at ticks 4, 48
     * and 131 must stay below it.
     */
    public static final int TICKS_GUARDAR = 174;
}
