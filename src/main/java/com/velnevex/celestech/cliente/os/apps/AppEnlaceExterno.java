/*
 * Desktop app entry whose identity, icon, colour and badge come from constructor arguments, and
 * which reports that it opens an external screen. The badge text and badge colour are re-read from
 * their suppliers on each query. When a monitor view is given, drawing inside the OS delegates to
 * it; otherwise nothing is drawn.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.os.AppOs;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/** App del escritorio de la OS que abre una pantalla externa; opcionalmente dibuja una
 *  vista en vivo dentro del monitor. */
public final class AppEnlaceExterno implements AppOs {
    private final int id;
    private final String nombre;
    private final int icono;
    private final int color;
    /**
     * The supplier may return null, meaning no badge text.
     */
    private final Supplier<@Nullable String> insignia;
    private final Supplier<Integer> colorInsignia;
    @Nullable private final VistaMonitor vistaMonitor;

    public AppEnlaceExterno(int id, String nombre, int icono, int color,
                            Supplier<@Nullable String> insignia, Supplier<Integer> colorInsignia) {
        // Leaves the monitor view unset, so dibujar paints nothing.
        this(id, nombre, icono, color, insignia, colorInsignia, null);
    }

    /** @param vistaMonitor estado en vivo para el PROPIO monitor (sin abrir la pantalla dedicada). */
    public AppEnlaceExterno(int id, String nombre, int icono, int color,
                            Supplier<@Nullable String> insignia, Supplier<Integer> colorInsignia,
                            @Nullable VistaMonitor vistaMonitor) {
        this.id = id;
        this.nombre = nombre;
        this.icono = icono;
        this.color = color;
        this.insignia = insignia;
        this.colorInsignia = colorInsignia;
        this.vistaMonitor = vistaMonitor;
    }

    /** Dibuja en vivo en el INTERIOR del monitor. */
    @FunctionalInterface
    public interface VistaMonitor {
        void dibujar(GuiGraphics g, Font font, float t);
    }

    @Override public int id() { return id; }
    @Override public String nombre() { return nombre; }
    @Override public int indiceIcono() { return icono; }
    @Override public int colorAcento() { return color; }
    /**
     * Calls the supplier on each query, so the badge follows current state.
     */
    @Override @Nullable public String insignia() { return insignia.get(); }
    @Override public int colorInsignia() { return colorInsignia.get(); }
    @Override public boolean abrePantallaExterna() { return true; }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Forwards only the time; mouse position, partial tick and monitor flag are not passed to
        // the view.
        if (vistaMonitor != null) vistaMonitor.dibujar(g, font, t);
    }
}
