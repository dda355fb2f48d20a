package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Entrada escalonada de las pantallas: cada pieza aparece con un retardo creciente
 * y una curva ease-out.
 */
public final class EntradaDePantalla {

    public static final float DURACION = 0.45f; // s por pieza
    public static final float ESCALON = 0.05f;  // s entre piezas

    /**
     * Time comes from nanoTime, so pauses and frame rate do not affect the entrance.
     */
    private final long inicio = System.nanoTime();

    public EntradaDePantalla() {}

    /** Tiempo desde que se abrió la pantalla, en segundos. */
    public float tiempo() {
        return (System.nanoTime() - inicio) / 1_000_000_000f;
    }

    /** 0→1 de la {@code indice}-ésima pieza; ease-out cúbico. */
    public float panel(int indice) {
        // Piece n starts n × 0.05 s late, e.g. piece 4 starts at 0.2 s and settles by 0.65 s.
        return progreso(tiempo(), indice * ESCALON, DURACION);
    }

    /** Lo principal: la primera pieza. */
    public float encendido() {
        return panel(0);
    }

    /** Velo encima de una pieza que aún no terminó de entrar: se destapa al asentarse. */
    public static void velo(GuiGraphics g, float progreso, int x0, int y0, int x1, int y1) {
        // Near 1 the veil is skipped so no nearly transparent layer is left drawn.
        if (progreso >= 0.999f) return;
        g.fill(x0, y0, x1, y1, DibujoGui.alfa(0xFF0A0C10, Math.round((1f - progreso) * 255)));
    }

    /** 0→1 de una pieza con retardo {@code d} y duración {@code dur} (s); ease-out cúbico. */
    public static float progreso(float t, float d, float dur) {
        float x = Mth.clamp((t - d) / dur, 0f, 1f);
        // Cubic ease-out: halfway through the time, x 0.5 gives 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }
}
