/*
 * Drone flight phases, with a check for the airborne ones and a lookup by stored ordinal that
 * never fails.
 */
package com.velnevex.celestech.dron;

/** Estado del vuelo. */
public enum EstadoDron {
    APARCADO,
    DESPEGANDO,
    VUELO,
    ATERRIZANDO,
    MUERTO;

    public boolean vuela() {
        return this == DESPEGANDO || this == VUELO || this == ATERRIZANDO;
    }

    public static EstadoDron de(int ordinal) {
        EstadoDron[] todos = values();
        // Out-of-range ordinals clamp to the ends: -2 gives APARCADO and 9 gives MUERTO, instead
        // of throwing.
        return todos[Math.max(0, Math.min(todos.length - 1, ordinal))];
    }
}
