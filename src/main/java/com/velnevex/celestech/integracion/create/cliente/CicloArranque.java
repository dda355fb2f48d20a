package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Reloj del ciclo de arranque y apagado de un transductor, compartido por el código de render del
 * cliente para que todas las piezas midan el mismo ciclo.
 */
final class CicloArranque {

    /** Duración del arranque (segundos). */
    static final float ARRANQUE = 2.8f;
    /** Duración de la frenada (segundos). */
    static final float APAGADO = 2.0f;

    /**
     * Per-machine record of the last known spin state and when it changed.
     */
    private static final class Estado {
        boolean gira;
        /** Momento del último cambio de giro, en la misma unidad de tiempo que recibe actualizar(). */
        float cambio = -1000f;
    }

    /** Estado por instancia de transductor. */
    private static final Map<TransductorCineticoBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private CicloArranque() {
    }

    /** Anota cuándo cambia el giro; la primera vez solo registra el estado actual. */
    static void actualizar(TransductorCineticoBE be, float t) {
        boolean gira = be.girando();
        // A transductor seen for the first time keeps cambio at -1000, so no start-up or stop
        // animation plays for a state that was already there.
        Estado e = ESTADOS.get(be);
        if (e == null) {
            e = new Estado();
            e.gira = gira;
            ESTADOS.put(be, e);
        } else if (e.gira != gira) {
            e.gira = gira;
            // The time unit is whatever the caller passes; every caller must use the same clock.
            e.cambio = t;
        }
    }

    /** Segundos desde que el tambor empezó a girar; -1 si ya arrancó del todo o no gira. */
    static float segundosDeArranque(TransductorCineticoBE be, float t) {
        Estado e = ESTADOS.get(be);
        if (e == null || !e.gira) return -1f;
        float s = t - e.cambio;
        // E.g. with t 1.2 s after the change it returns 1.2; from 2.8 s on it returns -1.
        return s < ARRANQUE ? s : -1f;
    }

    /** Avance del arranque, de 0 a 1; 1 si ya arrancó del todo o no gira. */
    static float arranque(TransductorCineticoBE be, float t) {
        float s = segundosDeArranque(be, t);
        // -1 from segundosDeArranque means finished or not spinning, which both count as full
        // start-up.
        return s < 0f ? 1f : Mth.clamp(s / ARRANQUE, 0f, 1f);
    }

    /** Frenada restante: 1 recién parado, baja a 0 en APAGADO segundos; 0 si gira o no hay estado. */
    static float apagado(TransductorCineticoBE be, float t) {
        Estado e = ESTADOS.get(be);
        if (e == null || e.gira) return 0f;
        // E.g. 0.5 s after stopping: 1 - 0.5/2 = 0.75; clamped so it never goes below 0.
        return Mth.clamp(1f - (t - e.cambio) / APAGADO, 0f, 1f);
    }

}
