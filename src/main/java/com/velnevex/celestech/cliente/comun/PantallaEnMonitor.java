package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Lo necesario para que una pantalla se dibuje también en un monitor.
 */
public interface PantallaEnMonitor {
    int anchoEnMonitor();

    int altoEnMonitor();

    /** Una escala a mano; cero deja la de serie. */
    default int escalaMonitor() {
        // The value is returned as is; a caller must treat 0 as "use the default scale".
        return 0;
    }

    void dibujarEnMonitor(GuiGraphics g, float partialTick);

    void tickEnMonitor();

    /**
     * Cada cuánto quiere esta pantalla que la vuelvan a dibujar, en
     * milisegundos. Cero deja el de serie.
     */
    default long intervaloPreferidoMs() {
        // The same rule: 0 means the default interval, not "redraw continuously".
        return 0;
    }
}
