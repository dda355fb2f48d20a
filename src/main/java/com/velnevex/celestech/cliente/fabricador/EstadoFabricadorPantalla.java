/*
 * Draws the fabricator's status on a monitor. Each frame reads the block entity, builds a
 * choreography snapshot with CoreografiaFabricador.ultimo and draws a header. Below it comes
 * either the working view or the idle view, depending on whether the current step index lies
 * inside the sequence. All drawing happens inside ChasisFino.enFino on a 540×320 canvas, twice the
 * size reported to the monitor. The screen holds only the block entity reference and has no
 * per-tick state of its own. Both views share the row, pilot-light and paragraph helpers.
 */
package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Pantalla de estado del fabricador para un monitor.
 *
 * <ul>
 *   <li><b>En reposo</b> muestra energía, bandeja, salida, la receta elegida y, si no puede
 *       trabajar, el motivo de {@link FabricadorBE#porQueNo()}.</li>
 *   <li><b>Trabajando</b> muestra el % de la pieza, el paso actual con su explicación, la línea
 *       de tiempo de los pasos, la tanda y el tiempo restante.</li>
 *   <li><b>Pausada</b> ({@link FabricadorBE.Instante#pausado()}) superpone un aviso de falta de
 *       energía.</li>
 * </ul>
 */
public final class EstadoFabricadorPantalla implements PantallaEnMonitor {
    /**
     * ANCHO and ALTO are the size reported to the monitor, while W and H, exactly double, are the
     * coordinate space every fill and text call below uses.
     */
    public static final int ANCHO = 270;
    public static final int ALTO = 160;
    private static final int W = 540;
    private static final int H = 320;

    private static final int NEGRO = 0xFF06080B;
    private static final int PANEL = 0xFF0D1116;
    private static final int LINEA = 0xFF1F2630;
    private static final int CIAN = 0xFF6FD3FF;
    private static final int VERDE_OS = 0xFF7CF0B0;
    private static final int BLANCO = 0xFFFFF2E0;

    /**
     * The fabricator read afresh on every frame; it is set once by enMonitor and never replaced.
     */
    private final FabricadorBE b;

    private EstadoFabricadorPantalla(FabricadorBE b) {
        this.b = b;
    }

    public static EstadoFabricadorPantalla enMonitor(FabricadorBE b) {
        return new EstadoFabricadorPantalla(b);
    }

    @Override public int anchoEnMonitor() { return ANCHO; }

    @Override public int altoEnMonitor() { return ALTO; }

    @Override public void tickEnMonitor() {
        // Sin estado propio que avanzar.
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Called both first and last in the frame, except on the early return below, where only
        // the first call runs.
        DibujoGui.vaciar(g);
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is no game time to animate from, so nothing is drawn.
        if (mc.level == null) {
            return;
        }
        Font font = mc.font;
        // Animation seconds from game time plus the partial tick, used only for pulsing effects
        // and independent of the step timing.
        float t = RelojAnimacion.segundos(mc.level.getGameTime(), partialTick);
        // The instant is interpolated at partialTick, but ultimo reads instante(0), so the ring,
        // timeline and countdown follow the interpolated state while the step text and pilot
        // lights follow the uninterpolated one.
        FabricadorBE.Instante in = b.instante(partialTick);
        CoreografiaFabricador.Momento mo = CoreografiaFabricador.ultimo(b);
        // Data slot 0 is read as energy out of 1000, so 450 gives 0.45 and anything above 1000
        // reads as full.
        float energia = Mth.clamp(b.datos().get(0) / 1000f, 0f, 1f);

        ChasisFino.enFino(g, () -> {
            g.fill(0, 0, W, H, NEGRO);
            DibujoGui.esquinasCaja(g, 8, 8, W - 8, H - 8, 14, DibujoGui.alfa(0xFFFF9A3A, 0xAA));

            cabecera(g, font, t, in, energia);
            // Same range test as Momento.trabajando, so a negative index or one past the end of
            // the sequence shows the idle view.
            if (in.paso() >= 0 && in.paso() < b.secuencia().size()) {
                trabajando(g, font, t, in, mo, energia);
            } else {
                parada(g, font, t, energia);
            }
        });
        DibujoGui.vaciar(g);
    }

    // ---- cabecera: logo del OS · estado · energía % + barra de 5 celdas -------------------
    private void cabecera(GuiGraphics g, Font font, float t, FabricadorBE.Instante in, float energia) {
        g.fill(10, 10, W - 10, 40, 0xFF10151B);
        g.fill(10, 40, W - 10, 42, DibujoGui.alfa(0xFFFF9A3A, 120));
        // Rombo del logo del OS:
        int lx = 30, ly = 25;
        DibujoGui.lote(g, () -> {
            for (int d = 0; d <= 7; d++) {
                DibujoGui.rect(g, lx - (7 - d), ly - d, lx - (7 - d) + 2, ly - d + 2, 0xFFFF9A3A);
                DibujoGui.rect(g, lx + (7 - d), ly - d, lx + (7 - d) + 2, ly - d + 2, 0xFFFF9A3A);
                DibujoGui.rect(g, lx - (7 - d), ly + d, lx - (7 - d) + 2, ly + d + 2, 0xFFFF9A3A);
                DibujoGui.rect(g, lx + (7 - d), ly + d, lx + (7 - d) + 2, ly + d + 2, 0xFFFF9A3A);
            }
            DibujoGui.rect(g, lx - 1, ly - 1, lx + 2, ly + 2, BLANCO);
        });
        TextoFino.dibujar(g, font, "CELESTIAL OS", 48, 15, BLANCO, 1.30f);

        // The header only checks for a non-negative index, unlike the body's range test.
        boolean trabajando = in.paso() >= 0;
        String donde = Component.translatable(trabajando
            ? "fabricador.celestech.vista.fabricando"
            : "fabricador.celestech.estado.espera").getString();
        TextoFino.dibujar(g, font, donde, 190, 15, 0xFF8A919B, 1.30f);

        // Below 10% is red, below 30% amber, otherwise green; the energy row in the idle view
        // repeats these thresholds.
        int colorE = energia < 0.10f ? 0xFFFF6A5A : energia < 0.30f ? 0xFFFFD27A : VERDE_OS;
        String pct = Math.round(energia * 100) + "%";
        TextoFino.derecha(g, font, pct, W - 20, 15, colorE, 1.30f);
        // Batería: carcasa con bornes y 5 celdas que se llenan con el %.
        int bx1 = W - 24 - Math.round(font.width(pct) * 1.30f), bx0 = bx1 - 40;
        g.fill(bx0, 16, bx1 - 3, 34, 0xFF6E7681);                // carcasa
        g.fill(bx0 + 2, 18, bx1 - 5, 32, 0xFF0B0E12);            // el hueco interior
        g.fill(bx1 - 3, 22, bx1, 28, 0xFF6E7681);                // bornes
        // Rounded to the nearest cell: 0.45 gives 2.25, so 2 cells, and 0.5 gives 2.5, so 3 cells.
        // Each cell is 5 px wide on a 6 px step.
        int celdas = Math.round(energia * 5);
        for (int k = 0; k < 5; k++) {
            g.fill(bx0 + 3 + k * 6, 20, bx0 + 8 + k * 6, 30, k < celdas ? colorE : 0xFF1A1F26);
        }
        // The label shows at least T1, and the colour index is clamped to 1..5, so tier 0 is drawn
        // as T1 in COLOR_TIER[1].
        TextoFino.derecha(g, font, "T" + Math.max(1, b.getTier()), bx0 - 12, 15,
            DibujoGui.COLOR_TIER[Mth.clamp(b.getTier(), 1, 5)], 1.30f);
    }

    // ---- en reposo: estado del sistema y por qué sí/no ------------------------------------
    private void parada(GuiGraphics g, Font font, float t, float energia) {
        RecipeHolder<RecetaFabricador> h = b.recetaElegida();
        // El motivo por el que no arranca, o null si está lista.
        net.minecraft.network.chat.Component motivo = b.porQueNo();
        // Under 2% counts as no energy, which takes precedence over both ready and waiting
        // whatever porQueNo returns.
        boolean sinEnergia = energia < 0.02f;
        String palabra;
        int color;
        if (sinEnergia) {
            palabra = Component.translatable("fabricador.celestech.estado.sin_energia").getString();
            color = 0xFFFF6A5A;
        } else if (motivo == null) {
            palabra = Component.translatable("fabricador.celestech.estado.listo").getString();
            color = VERDE_OS;
        } else {
            // En espera: gris sin receta elegida, amarillo con ella.
            palabra = Component.translatable("fabricador.celestech.estado.espera").getString();
            color = h == null ? 0xFF8A919B : 0xFFFFD27A;
        }
        // Anillo que respira alrededor de la pieza de la receta (o un "?" sin receta).
        int cx = 110, cy = 168, r = 62;
        // The breathing value swings 0..1 over about 4.5 s (2π/1.4), so the ring's mix toward the
        // status colour moves between 0.25 and 0.5.
        float respiro = 0.5f + 0.5f * Mth.sin(t * 1.4f);
        DibujoGui.anillo(g, cx, cy, r, DibujoGui.mezcla(LINEA, color, 0.25f + 0.25f * respiro), 1);
        DibujoGui.anillo(g, cx, cy, r - 6, 0xFF171C23, 2);
        // A 16 px icon scaled by 3.5 is 56 px wide, so translating by 28 centres it on (cx, cy).
        ItemStack pieza = h != null ? h.value().salida() : ItemStack.EMPTY;
        if (!pieza.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(cx - 28, cy - 28, 0);
            g.pose().scale(3.5f, 3.5f, 1f);
            g.renderItem(pieza, 0, 0);
            g.pose().popPose();
        } else {
            TextoFino.centrado(g, font, "?", cx, cy - 12, DibujoGui.alfa(0xFF8A919B, 160), 3.2f);
        }

        // ---- columna derecha: estado en grande ----------------------------------------
        int ex = 214;
        TextoFino.dibujar(g, font, palabra, ex, 58, color, 2.30f);

        // Debajo, el motivo o la pieza que saldría con su cantidad.
        String razon = motivo != null && !sinEnergia
            ? motivo.getString()
            : h != null
                ? h.value().salida().getHoverName().getString() + " ×" + h.value().salida().getCount()
                : "";
        // The reason is shown unless there is no energy. Without energy, or with no reason, it
        // falls back to the recipe output's name and count, and with no recipe either the text is
        // empty and nothing is drawn. The colour is amber whenever a reason exists, even when the
        // recipe name is shown instead.
        if (!razon.isEmpty()) {
            parrafo(g, font, razon, ex, 100, W - 20 - ex, 1.35f, motivo != null ? 0xFFFFD27A : 0xFFC8CDD3, 2);
        }

        // Counts non-empty tray slots against a fixed denominator of 9 for both the label and the
        // bar.
        int llenas = 0;
        for (ItemStack s : b.bandeja()) {
            if (!s.isEmpty()) {
                llenas++;
            }
        }
        int salidas = 0;
        // Output slots are inventory indices 9, 10 and 11.
        for (int k = 0; k < 3; k++) {
            if (!b.inventario().getStackInSlot(9 + k).isEmpty()) {
                salidas++;
            }
        }

        int bx = ex, by = 150;
        fila(g, font, bx, by, Component.translatable("fabricador.celestech.bandeja").getString(), llenas + "/9",
            llenas / 9f, CIAN);
        fila(g, font, bx, by + 34, Component.translatable("fabricador.celestech.salida").getString(), salidas + "/3",
            salidas / 3f, 0xFFD08850);
        fila(g, font, bx, by + 68, Component.translatable("fabricador.celestech.energia").getString(),
            Math.round(energia * 100) + "%", energia, energia < 0.1f ? 0xFFFF6A5A : energia < 0.3f ? 0xFFFFD27A : VERDE_OS);

        // When idle, every pilot light is off.
        pilotos(g, font, H - 58, new boolean[]{false, false, false, false, false, false});
    }

    /**
     * The label is uppercased in the root locale, the value is right-aligned to W - 20, and a 10
     * px, 20-segment bar sits 17 px below with its level clamped to 0..1.
     */
    private void fila(GuiGraphics g, Font font, int x, int y, String etiqueta, String valor, float nivel, int color) {
        TextoFino.dibujar(g, font, etiqueta.toUpperCase(java.util.Locale.ROOT), x, y, 0xFF8A919B, 1.30f);
        TextoFino.derecha(g, font, valor, W - 20, y, BLANCO, 1.30f);
        InstrumentosFinos.barraSegmentada(g, x, y + 17, W - 20, y + 27, 20, Mth.clamp(nivel, 0f, 1f), color);
    }

    // ---- trabajando: el cronómetro del ciclo ----------------------------------------------
    private void trabajando(GuiGraphics g, Font font, float t, FabricadorBE.Instante in,
                            CoreografiaFabricador.Momento mo, float energia) {
        // The caller has already checked that the index is inside the sequence.
        PasoFabricador paso = b.secuencia().get(in.paso());
        int col = FabricadorScreen.colorPaso(paso);
        float prog = Mth.clamp(b.progreso(in), 0f, 1f);

        // ---- columna izquierda: anillo de progreso, pieza, % y cantidad ------------------
        int cx = 110, cy = H / 2 - 4, r = 58;
        // El anillo de progreso: fondo, y el arco que se llena punto a punto desde arriba,
        // con el último punto resaltado.
        DibujoGui.anillo(g, cx, cy, r, 0xFF2A2F37, 1);
        // 72 dots at 5° steps start at -π/2, the top, and advance clockwise because screen y grows
        // downward. Progress 0.5 lights 36 dots, reaching the bottom, and the last lit dot is
        // drawn brighter.
        int segs = 72, llenos = Math.round(prog * segs);
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < llenos; k++) {
                float a = (float) (k * Math.PI * 2 / segs - Math.PI / 2);
                int px = cx + Math.round(Mth.cos(a) * r);
                int py = cy + Math.round(Mth.sin(a) * r);
                DibujoGui.rect(g, px - 1, py - 1, px + 2, py + 2, k == llenos - 1 ? 0xFFFFC24D : 0xFFFF9A3A);
            }
        });
        // La pieza que se fabrica, en el centro del anillo.
        ItemStack pieza = b.resultado();
        // Scaling the 16 px icon by 3 gives 48 px, so the offset of 24 centres it in the ring.
        g.pose().pushPose();
        g.pose().translate(cx - 24, cy - 24, 0);
        g.pose().scale(3f, 3f, 1f);
        g.renderItem(pieza, 0, 0);
        g.pose().popPose();
        TextoFino.centrado(g, font, Math.round(prog * 100) + "%, ×" + pieza.getCount(),
            cx, cy + r + 10, 0xFFFFD27A, 1.40f);

        // ---- columna derecha: nombre del paso, explicación en 2-3 líneas, barras ----------
        int ex = 214;
        TextoFino.dibujar(g, font, paso.texto().getString().toUpperCase(java.util.Locale.ROOT), ex, 54, col, 2.0f);
        // La explicación: qué pasa ahora, con sus números reales.
        String accion = CoreografiaFabricador.describir(b, mo).getString();
        parrafo(g, font, accion, ex, 92, W - 20 - ex, 1.35f, 0xFFFFF2E0, 3);

        // Línea de tiempo: cada paso con anchura proporcional a su duración y una aguja que
        // avanza por el actual.
        lineaDeTiempo(g, ex, 180, W - 20, 196, in);

        // The remaining time is the sequence's total seconds times the unfinished fraction,
        // divided by the rate. A 20 s sequence at progress 0.25 with rate 2 leaves 7.5 s, clamped
        // at zero.
        float total = 0f;
        for (PasoFabricador p : b.secuencia()) {
            total += p.segundos();
        }
        float queda = Math.max(0, (float) (total * (1 - prog) / b.ritmo()));
        // The batch label passes hechos + 1 as the current item and hechos + max(1, pendientes) as
        // the total, so 2 done and 3 pending reads as 3 and 5.
        TextoFino.dibujar(g, font,
            Component.translatable("fabricador.celestech.tanda", b.hechos() + 1,
                b.hechos() + Math.max(1, b.pendientes())).getString(),
            ex, 214, 0xFF8A919B, 1.30f);
        TextoFino.derecha(g, font, String.format(java.util.Locale.ROOT, "%.1f s", queda), W - 20, 214, 0xFFFFD27A, 1.40f);

        // The flags follow the order of SISTEMAS: both arm carriages, then field, laser, scan and
        // arcs, each against its threshold.
        pilotos(g, font, H - 58, new boolean[]{
            mo.brazos[0][0] > -15.5f,
            mo.brazos[1][0] > -15.5f,
            mo.campo > 0.05f,
            mo.soldar > 0.05f,
            mo.escaneo > 0.05f,
            mo.arcos > 0.05f
        });

        // The pause overlay is drawn last, so it covers the middle band over everything already
        // drawn.
        if (in.pausado()) {
            g.fill(10, 130, W - 10, 190, 0xE0200808);
            TextoFino.centrado(g, font, Component.translatable("fabricador.celestech.estado.sin_energia").getString(),
                W / 2, 148, 0xFFFF6A5A, 2.20f);
        }
    }

    /**
     * Widths are proportional to each step's seconds, with a 2 px gap at each right edge. Finished
     * steps are mixed toward the panel colour, the current one is strong and later ones faint.
     */
    private void lineaDeTiempo(GuiGraphics g, int x0, int y0, int x1, int y1, FabricadorBE.Instante in) {
        List<PasoFabricador> sec = b.secuencia();
        float total = 0;
        for (PasoFabricador p : sec) {
            total += p.segundos();
        }
        float x = x0;
        float aguja = x0;
        for (int i = 0; i < sec.size(); i++) {
            PasoFabricador p = sec.get(i);
            float w = (x1 - x0) * p.segundos() / total;
            boolean hecho = i < in.paso();
            boolean actual = i == in.paso();
            int c = FabricadorScreen.colorPaso(p);
            g.fill(Math.round(x), y0, Math.round(x + w) - 2, y1,
                hecho ? DibujoGui.mezcla(c, PANEL, 0.35f) : actual ? DibujoGui.alfa(c, 0xC8) : DibujoGui.alfa(c, 0x37));
            if (actual) {
                // The needle moves through the current step by elapsed over duration, clamped. A 4
                // s step 100 px wide at 1 s puts it 25 px in, and if no step is current it stays
                // at x0.
                aguja = x + w * Mth.clamp(in.segundos() / p.segundos(), 0f, 1f);
            }
            x += w;
        }
        g.fill(Math.round(aguja), y0 - 4, Math.round(aguja) + 2, y1 + 4, 0xFFFFFFFF);
    }

    // ---- pilotos del panel de mando: 6 sistemas con su LED --------------------------------
    private static final String[] SISTEMAS = {"P-1", "L-2", "FIELD", "LASER", "SCAN", "ARC"};

    /**
     * Six systems across 492 px give an 82 px step per pilot light.
     */
    private void pilotos(GuiGraphics g, Font font, int y, boolean[] encendidos) {
        int x0 = 24, paso = (W - 48) / SISTEMAS.length;
        g.fill(x0, y - 8, W - 24, y - 7, LINEA);
        for (int i = 0; i < SISTEMAS.length; i++) {
            int x = x0 + i * paso;
            // The first two LEDs are amber, index 3 is pale, and the rest are cyan.
            InstrumentosFinos.led(g, x + 8, y + 10, 5, i < 2 ? 0xFFFFC24D : i == 3 ? 0xFFFFE2B8 : CIAN, encendidos[i]);
            TextoFino.dibujar(g, font, SISTEMAS[i], x + 20, y + 5, encendidos[i] ? BLANCO : 0xFF5E6670, 1.25f);
        }
    }

    /** Escribe un texto largo partiéndolo en palabras, con máximo de líneas. */
    private void parrafo(GuiGraphics g, Font font, String texto, int x, int y, int ancho, float escala, int color, int maxLineas) {
        // Greedy word wrap with a line height of round(10·escala + 6), so 1.35 gives 20 px. Once
        // maxLineas lines are drawn it returns, and the remaining words are dropped.
        StringBuilder linea = new StringBuilder();
        int n = 0;
        for (String palabra : texto.split(" ")) {
            String prueba = linea.isEmpty() ? palabra : linea + " " + palabra;
            // The non-empty check keeps a first word on its line even when that word alone is
            // wider than the limit.
            if (linea.length() > 0 && font.width(prueba) * escala > ancho) {
                TextoFino.dibujar(g, font, linea.toString(), x, y + n * Math.round(10 * escala + 6), color, escala);
                if (++n >= maxLineas) {
                    return;
                }
                linea = new StringBuilder(palabra);
            } else {
                linea = new StringBuilder(prueba);
            }
        }
        String ultima = linea.toString();
        // Only the final line is trimmed, one character at a time, until it fits or a single
        // character is left.
        while (ultima.length() > 1 && font.width(ultima) * escala > ancho) {
            ultima = ultima.substring(0, ultima.length() - 1);
        }
        if (!ultima.isEmpty()) {
            TextoFino.dibujar(g, font, ultima, x, y + n * Math.round(10 * escala + 6), color, escala);
        }
    }
}
