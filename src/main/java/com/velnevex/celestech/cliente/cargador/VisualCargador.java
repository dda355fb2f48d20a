package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Estado visual de un cargador en el cliente.
 *
 * <p><b>Sondas:</b> cada una sale cuando la máquina trabaja y su ranura
 * tiene ítem, y se recoge al dejar de cumplirse, con un retardo
 * escalonado por ranura y avance lineal en tiempo real.
 *
 * <p><b>Arco escáner:</b> {@link #mezclaArco} sube mientras hay escaneo
 * y baja al terminar; la consume {@code setCustomAnimations}.
 */
final class VisualCargador {

    /**
     * One visual state per machine, shared by the model and the lights.
     */
    private static final Map<CargadorBE, VisualCargador> VISUALES = new MapaDeMaquinas<>();

    static final float SALE = 1.3f;  // desplazamiento máximo de una sonda
    /**
     * Matches the ±3.4 pixel arc sweep in CargadorModel, which uses literals and does not read
     * this constant.
     */
    static final float AMPLITUD = 3.4f;
    // Duración del escaneo en ticks.
    static final float TICKS_ESCANEO = 24f;

    final float[] sonda = new float[4]; // salida 0..1
    final float[] meta = new float[4];  // destino con retardo
    /**
     * Seconds left before the probe starts moving toward its goal.
     */
    final float[] espera = new float[4];
    float mezclaArco; // peso del recorrido del escaneo sobre el arco
    private long ultimo;

    static VisualCargador de(CargadorBE c) {
        return VISUALES.computeIfAbsent(c, k -> new VisualCargador());
    }

    /**
     * Avanza las sondas y la mezcla del arco según el tiempo real
     * transcurrido desde la última llamada.
     */
    void actualizar(CargadorBE c) {
        long ahora = Util.getNanos();
        float dt = ultimo == 0
                ? 0f : Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        // Because ultimo is only updated after this check, several calls in one nanosecond tick
        // animate only once.
        if (ahora == ultimo) return; // sin tiempo transcurrido
        ultimo = ahora;

        boolean trabaja = c.trabajando();
        for (int i = 0; i < sonda.length; i++) {
            boolean hay = trabaja
                    && !c.ranuras().getStackInSlot(i).isEmpty();
            float objetivo = hay ? 1f : 0f;
            // The delay restarts only when the goal changes, not on every frame.
            if (objetivo != meta[i]) {
                meta[i] = objetivo;
                // retardo escalonado por sonda
                espera[i] = objetivo > 0f ? 0.4f + 0.25f * i : 0.15f * i;
            }
            if (espera[i] > 0f) {
                espera[i] -= dt;
                continue;
            }
            float paso = dt / 1.2f; // recorrido completo en 1,2 s
            // Capping the step makes speed constant, so a full trip takes 1.2 s.
            sonda[i] += Mth.clamp(meta[i] - sonda[i], -paso, paso);
        }
        mezclaArco = Mth.clamp(mezclaArco + (c.escaneoDesde() >= 0
                ? dt / 0.25f : -dt / 0.4f), 0f, 1f);
    }

    /** Salida 0..1 de la sonda i suavizada con smoothstep. */
    float salida(int i) {
        // A raw 0.25 gives 0.156; the curve starts and stops slowly.
        return Mth.clamp(sonda[i] * sonda[i] * (3 - 2 * sonda[i]), 0f, 1f);
    }

    static float progresoEscaneo(CargadorBE c) {
        long desde = c.escaneoDesde();
        if (desde < 0 || c.getLevel() == null) return 0f;
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Elapsed ticks, interpolated with the partial tick, over 24; 12 ticks gives 0.5, and
        // anything past the end stays at 1.
        return Mth.clamp(RelojAnimacion.desde(c.getLevel().getGameTime(), desde, pt)
                / TICKS_ESCANEO, 0f, 1f);
    }
}
