/*
 * Draws the prospecting panel from per-type counts and nearest distances, with arrays indexed in
 * the order of COLORES. Counting the non-empty types sizes the panel, and everything is drawn
 * inside HudDisposicion.enFino, so the saved offset and scale for "prospeccion" apply around the
 * pivot (16, 128), which is also the panel's top-left corner. Each detected type gets a row with a
 * pulsing diamond, its translated name, its distance, a proximity bar and its count. A bottom bar
 * shows how much of the reading's time remains.
 */
package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.TextoFino;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Panel holográfico de prospección: un renglón por cada tipo de mena detectado, con su cantidad, la
 * distancia al más cercano y una barra de tiempo restante.
 */
public final class HudProspeccion {
    /**
     * COLORES and NOMBRES are parallel by type index, and the row loop runs over COLORES.length,
     * so cuantas and cerca need at least that many entries.
     */
    public static final int[] COLORES = {
            0xFFE3EBF3, 0xFFE8C34A, 0xFFE07AE8 // ilmenita, pentlandita, espodumena
    };
    public static final String[] NOMBRES = {"ilmenita", "pentlandita", "espodumena"};

    private HudProspeccion() {
    }

    /** Un renglón por tipo con filones cerca; no dibuja nada si no hay ninguno. */
    public static void dibujar(GuiGraphics g, Font font, int[] cuantas, double[] cerca,
                               float visible, long edad, long duracion, float t) {
        int filas = 0;
        int suma = 0;
        for (int c : cuantas) {
            if (c > 0) filas++;
            suma += c;
        }
        // With no types found, nothing is drawn, including the time bar.
        if (filas == 0) return;
        int total = suma;
        float a = visible * EntradaDePantalla.progreso(edad / 1000f, 0f, 0.30f); // aparición en los primeros 0,3 s
        int x0 = 16;
        int y0 = 128;
        int ancho = 214;
        // Height is a 40 px header, 30 px per row and an 8 px margin; two types give 108.
        int alto = 40 + filas * 30 + 8;
        HudDisposicion.enFino(g, "prospeccion", x0, y0, () -> {
        HudHolo.panel(g, x0, y0, x0 + ancho, y0 + alto, 12, a, t);
        TextoFino.dibujar(g, font, Component.translatable("sonda.celestech.hud_titulo").getString(),
                x0 + 18, y0 + 10, HudHolo.op(0xFFFF9A3A, a), 1.15f);
        TextoFino.derecha(g, font, Component.translatable("sonda.celestech.hud_total", total).getString(),
                x0 + ancho - 16, y0 + 11, HudHolo.op(0xFF8A919B, a), 0.90f);
        g.fillGradient(x0 + 14, y0 + 26, x0 + ancho - 14, y0 + 28,
                HudHolo.op(DibujoGui.alfa(0xFFFF9A3A, 120), a), HudHolo.op(DibujoGui.alfa(0xFFFF9A3A, 0), a));
        int fila = 0;
        for (int tipo = 0; tipo < COLORES.length; tipo++) {
            if (cuantas[tipo] == 0) continue;
            // fila advances only for drawn types, so skipped types leave no gap between rows.
            int y = y0 + 36 + fila++ * 30;
            int color = COLORES[tipo];
            // Adding tipo to the phase keeps the diamonds from pulsing in unison; cano runs 0..1,
            // giving the aura an alpha of 60..90.
            float cano = 0.5f + 0.5f * Mth.sin(t * 3f + tipo);
            HudHolo.rombo(g, x0 + 26, y + 11, 9,
                    HudHolo.op(DibujoGui.alfa(color, Math.round(60f + 30f * cano)), a)); // aura
            HudHolo.rombo(g, x0 + 26, y + 11, 6, HudHolo.op(color, a));
            HudHolo.rombo(g, x0 + 26, y + 11, 2, HudHolo.op(0xFFFFFFFF, a));
            TextoFino.dibujar(g, font, Component.translatable("sonda.celestech.mena." + NOMBRES[tipo]).getString(), x0 + 46,
                    y + 1, HudHolo.op(color, a), 1.25f);
            TextoFino.dibujar(g, font,
                    Component.translatable("sonda.celestech.hud_cerca", Math.round(cerca[tipo])).getString(), x0 + 46,
                    y + 14, HudHolo.op(0xFF8A919B, a), 0.85f);
            // más llena cuanto más cerca, vacía a partir de 24 bloques
            float av = 1f - (float) Mth.clamp(cerca[tipo] / 24.0, 0.0, 1.0);
            // For example, cerca = 6 gives av = 1 − 6/24 = 0.75, which fills 10.5 of the 14
            // segments.
            HudHolo.barra(g, x0 + 46, y + 25, x0 + ancho - 70, 3, 14, av, color, a);
            TextoFino.derecha(g, font, "\u00d7" + cuantas[tipo], x0 + ancho - 16, y + 2,
                    HudHolo.op(0xFFFFF4E6, a), 1.90f);
        }
        // tiempo restante de la lectura
        int largo = ancho - 36;
        int y = y0 + alto - 9;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0 + 18, y, x0 + 18 + largo, y + 1, HudHolo.op(DibujoGui.alfa(0xFFFFFFFF, 26), a)); // riel
            // The width is the remaining fraction 1 − edad/duracion, clamped, so the bar shrinks
            // to nothing once edad reaches duracion.
            DibujoGui.rect(g, x0 + 18, y - 1,
                    x0 + 18 + Math.round(largo * Mth.clamp(1f - (float) edad / (float) duracion, 0f, 1f)),
                    y + 2, HudHolo.op(DibujoGui.alfa(0xFFFF9A3A, 190), a));
        });
        });
    }
}
