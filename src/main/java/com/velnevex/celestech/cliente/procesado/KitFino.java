package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.cliente.comun.CeldaEnergia;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.procesado.ProcesadoMenu;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Primitivas de dibujo compartidas por las pantallas de las máquinas de procesado:
 * chasis, cabecera, pies, paneles, materiales y animaciones.
 */
public final class KitFino {
    private KitFino() {}

    // Paleta metalizada compartida.
    public static final int ACERO       = 0xFF59626D;
    public static final int ACERO_CLARO = 0xFF8A95A2;
    public static final int ACERO_OSCURO = 0xFF2A3038;

    public static final int CIAN      = 0xFF38E1FF;
    public static final int AMARILLO  = 0xFFFFD23C;
    public static final int BLANCO    = 0xFFFFFFFF;
    public static final int NEGRO     = 0xFF000000;

    // ── Geometría de banda común (lienzo 600×512) ────────────
    public static final int PY0 = 40;
    public static final int PY1 = 258;
    public static final int P1X0 = 12, P1X1 = 96;
    public static final int P2X0 = 104, P2X1 = 496;
    public static final int P3X0 = 504, P3X1 = 588;

    /** Segundos de reloj, cíclicos cada hora, para las animaciones. */
    public static float reloj() { return Util.getMillis() % 3_600_000L / 1000.0F; }

    // ── Marco ────────────────────────────────────────────────────────────────

    /**
     * Fondo desde textura. {@code enMonitor} dibuja solo la parte de la máquina; si no,
     * la textura entera con el rótulo del inventario.
     */
    public static void chasisTextura(GuiGraphics g, Font font, ResourceLocation textura, boolean enMonitor) {
        if (enMonitor) {
            // Only the top 320 rows of the 600×512 sheet are copied, which leaves out the
            // inventory area.
            g.blit(textura, 0, 0, 0.0F, 0.0F, 600, 320, 600, 512);
        } else {
            g.blit(textura, 0, 0, 0.0F, 0.0F, 600, 512, 600, 512);
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    16, 333, 0xFFECEFF4, 1.25F);
        }
    }

    /**
     * Marco, hueco, franja de aviso y líneas de barrido. {@code enMonitor} omite la
     * chapa del inventario del jugador.
     */
    public static void chasis(GuiGraphics g, Font font, boolean enMonitor) {
        ChasisFino.marco(g, 0, 0, 600, 512);
        ChasisFino.hueco(g, 5, 5, 595, 321);
        // Franja de aviso del borde inferior del hueco.
        ChasisFino.franjaDeAviso(g, 4, 321, 596, 335);
        if (!enMonitor) {
            // Chapa del inventario, con su rótulo y sus ranuras.
            ChasisFino.chapa(g, 5, 335, 595, 507);
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    20, 339, 0xFFC8CDD3, 1.45F);
            ChasisFino.ranurasInventario(g, 69, 176);
        }
        // Líneas de barrido sobre el hueco, una cada 4 px, casi transparentes.
        final int hx0 = 8, hx1 = 592;
        DibujoGui.lote(g, () -> {
            // Lines run from y 8 up to 317 in steps of 4, which gives 78 lines at alpha 5.
            for (int y = 8; y < 318; y += 4) DibujoGui.rect(g, hx0, y, hx1, y + 1, DibujoGui.alfa(BLANCO, 5));
        });
    }

    /** Fondo de las ranuras propias de la máquina (las de tipo {@link SlotItemHandler}). */
    public static void ranuras(GuiGraphics g, ProcesadoMenu menu) {
        for (Slot sl : menu.slots) {
            // Only slots of type SlotItemHandler get a background here. The chapa's own slots are
            // drawn by ranurasInventario in chasis.
            if (sl instanceof SlotItemHandler) ChasisFino.ranura(g, sl.x, sl.y);
        }
    }

    // ── Cabecera ────────

    /**
     * Cabecera anterior: título grande, barritas de tier a la derecha y la etiqueta de
     * estado alineada a x = 510 con el LED a su izquierda.
     */
    public static void cabeceraVieja(GuiGraphics g, Font font, ProcesadoMenu menu,
                                     Component titulo, String estadoTexto, int colorEstado, float t) {
        TextoFino.ajustado(g, font, titulo.getString(), 16, 12, 270, 0xFFFFB35C, 1.5F);
        // Clamping keeps the COLOR_TIER index within 0..5 and the lit bar count within 5, whatever
        // tier the menu reports.
        final int tier = Mth.clamp(menu.tier(), 0, 5);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                // The five bars start at x 528, 540, 552, 564 and 576, each 8 px wide.
                int bx = 588 - (5 - i) * 12;
                DibujoGui.rect(g, bx, 14, bx + 8, 22, i < tier ? DibujoGui.COLOR_TIER[tier] : 0xFF2A2E35);
            }
        });
        float ancho = font.width(estadoTexto) * 1.3F;
        // The label is right-aligned so that it ends at x = 510. The width is scaled by 1.3 to
        // match the text scale.
        float x = 510.0F - ancho;
        TextoFino.dibujar(g, font, estadoTexto, x, 13, colorEstado, 1.3F);
        // The LED blinks with a period of about 2π/6 ≈ 1.05 s and stays lit while sin > -0.3,
        // which is a little over half the cycle. An inactive machine shows a steady LED.
        InstrumentosFinos.led(g, Math.round(x) - 12, 19, 4, colorEstado,
                menu.estado().activa() ? Mth.sin(t * 6.0F) > -0.3F : true);
    }

    /**
     * Banda de cabecera: título a la izquierda, barritas de tier a la derecha y, en medio,
     * el LED de estado seguido de la etiqueta de estado ajustada a su hueco.
     */
    public static void cabecera(GuiGraphics g, Font font, ProcesadoMenu menu,
                                Component titulo, String estadoTexto, int colorEstado, float t) {
        final int xIz = 22, y0 = 17;
        final int xLed = 316;     // centro del LED, fijo: columna estable del indicador
        final int xTxtIz = 328;   // la etiqueta empieza aquí
        TextoFino.ajustado(g, font, titulo.getString(), xIz, 16, 260, 0xFFF0F4F8, 1.35F);

        // Barritas de tier, alineadas al borde derecho del grupo.
        final int tier = Mth.clamp(menu.tier(), 0, 5);
        final int txd = 580;                             // borde derecho del grupo
        final int stride = 10;                           // avance por barrita (7 de barra + 3 de hueco)
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                // With txd 580 and stride 10, the bars start at 530, 540, …, 570, and the last one
                // ends at 577.
                int bx = txd - (5 - i) * stride;
                DibujoGui.rect(g, bx, y0 + 2, bx + 7, y0 + 10,
                        i < tier ? DibujoGui.COLOR_TIER[tier] : 0xFF282E38);
            }
        });

        // LED parpadeante mientras la máquina está activa; la etiqueta se ajusta a su ancho.
        InstrumentosFinos.led(g, xLed, y0 + 6, 4, colorEstado,
                menu.estado().activa() ? Mth.sin(t * 6.0F) > -0.3F : true);
        // The label is fitted to 194 px so that it stops before the tier bars that start at x 530.
        TextoFino.ajustado(g, font, estadoTexto, xTxtIz, y0, 194, colorEstado, 1.2F);
    }

    // ── Pies ────────────────────────

    /**
     * Pie en tres columnas: energía con su consumo, ciclo y progreso con las piezas hechas,
     * y tres líneas de explicación tomadas de {@code claveExplica} + "_1", "_2" y "_3".
     */
    public static void pie(GuiGraphics g, Font font, ProcesadoMenu menu, String claveExplica) {
        final int rayosY = 270;   // línea de etiquetas del pie
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.procesado.energia").getString(),
                16, rayosY, 0xFF8A919B, 1.15F);
        TextoFino.derecha(g, font, Math.round(menu.energia() * 100) + "%", 200, rayosY, 0xFFFFD23C, 1.15F);
        InstrumentosFinos.barraSegmentada(g, 16, rayosY + 12, 200, rayosY + 24,
                24, menu.energia(), 0xFFFFD23C, 0xFFFFF0A0);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.procesado.consumo", menu.consumo()).getString(),
                16, rayosY + 29, menu.consumo() > 0 ? 0xFFFFC24D : 0xFF8A919B, 1.15F);

        // duracion is in ticks and is divided by 20 to give seconds. For example, 50 ticks display
        // as "2.5". A duration of 0 or less shows the no-recipe text instead.
        String ciclo = menu.duracion() > 0
                ? Component.translatable("gui.celestech.procesado.ciclo",
                        String.format("%.1f", menu.duracion() / 20.0F)).getString()
                : Component.translatable("gui.celestech.procesado.sin_receta").getString();
        TextoFino.dibujar(g, font, ciclo, 212, rayosY, 0xFF8A919B, 1.15F);
        TextoFino.derecha(g, font, Math.round(menu.progreso() * 100) + "%", 400, rayosY, 0xFF38E1FF, 1.15F);
        InstrumentosFinos.barraSegmentada(g, 212, rayosY + 12, 400, rayosY + 24,
                24, menu.progreso(), 0xFF1FB8E0, 0xFFC8F6FF);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.procesado.hechas", menu.hechas()).getString(),
                212, rayosY + 29, 0xFF8A919B, 1.15F);

        // Explicación de la máquina en tres líneas; la primera, más clara.
        for (int i = 0; i < 3; i++) {
            TextoFino.ajustado(g, font,
                    Component.translatable(claveExplica + "_" + (i + 1)).getString(),
                    414, rayosY + i * 13, 176,
                    i == 0 ? 0xFFC8CDD3 : 0xFF8A919B, 1.0F);
        }
    }

    /**
     * Variante del pie con una sola barra de progreso a todo el ancho y, fuera del monitor,
     * la celda de energía con su lectura y un valor extra propio de la máquina.
     */
    public static void pieV2(GuiGraphics g, Font font, ProcesadoMenu menu, CeldaEnergia celda,
                             int mxf, int myf, boolean enMonitor, String etiquetaExtra,
                             String valorExtra, int colorExtra, float t) {
        final int px0 = 24, px1 = 504;
        int pct = Math.round(menu.progreso() * 100);
        InstrumentosFinos.barraSegmentada(g, px0, 284, px1, 296,
                32, menu.progreso(), 0xFF3E9FD8, 0xFFAEE8FF);
        TextoFino.derecha(g, font, pct + "%", 574, 283, pct > 0 ? 0xFFEAF6FF : 0xFF8A919B, 1.35F);

        // The monitor stops here, so everything below it (the cell, the readouts and the tooltip)
        // appears only outside the monitor.
        if (enMonitor) return; // en el monitor solo queda la barra de progreso

        // cap is never below 1, even for a machine that reports no capacity.
        long cap = Math.max(1L, menu.maquina.energia().getMaxEnergyStored());
        long guardado = menu.energiaGuardada();
        int feTick = menu.consumo();
        final int celdaY = 358;
        CeldaEnergia.Estado estadoCelda = celda.dibujar(g, font, 535, celdaY, menu.energia(), t, feTick > 0, true);

        int colEstado = CeldaEnergia.colorDe(estadoCelda);
        // Columna de texto a la izquierda de la celda.
        final int xt = 358, wt = 154;
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.energia.titulo").getString(),
                xt, 352, 0xFF8A919B, 1.15F);
        TextoFino.ajustado(g, font, CeldaEnergia.compacto(guardado) + " / " + CeldaEnergia.compacto(cap) + " FE",
                xt, 372, wt, 0xFFF0F4F8, 1.3F);
        TextoFino.dibujar(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t", xt, 396,
                feTick > 0 ? colEstado : 0xFF8A919B, 1.2F);
        // Separador entre la energía y el valor extra.
        DibujoGui.lote(g, () -> DibujoGui.rect(g, 356, 424, 510, 426, 0xFF282E38));
        TextoFino.dibujar(g, font, etiquetaExtra, xt, 438, 0xFF8A919B, 1.15F);
        TextoFino.ajustado(g, font, valorExtra, xt, 460, wt, colorExtra, 1.35F);
        // The tooltip goes last so that it draws on top of the column text.
        celda.tooltip(g, font, mxf, myf, 535, celdaY, menu.energia(), cap, feTick, estadoCelda, 600, 512);
    }

    /** Pie con la {@link CeldaEnergia} en la columna derecha; en el monitor, versión compacta
     *  con dos barras y dos líneas de explicación. */
    public static void pieConCelda(GuiGraphics g, Font font, ProcesadoMenu menu,
                                   CeldaEnergia celda, int mxf, int myf, boolean enMonitor,
                                   String claveExplica, float t) {
        String ciclo = menu.duracion() > 0
                ? Component.translatable("gui.celestech.procesado.ciclo",
                        String.format("%.1f", menu.duracion() / 20.0F)).getString()
                : Component.translatable("gui.celestech.procesado.sin_receta").getString();

        if (enMonitor) {
            // Energía y progreso en dos barras cortas, y dos líneas de explicación.
            TextoFino.dibujar(g, font, Component.translatable("gui.celestech.procesado.energia").getString(),
                    20, 271, 0xFF8A919B, 1.1F);
            TextoFino.derecha(g, font, Math.round(menu.energia() * 100) + "%", 200, 271, 0xFFFFD23C, 1.1F);
            InstrumentosFinos.barraSegmentada(g, 20, 283, 200, 294,
                    24, menu.energia(), 0xFFD9A62E, 0xFFFCE28B);
            TextoFino.dibujar(g, font,
                    Component.translatable("gui.celestech.procesado.consumo", menu.consumo()).getString(),
                    20, 299, menu.consumo() > 0 ? 0xFFFFC24D : 0xFF8A919B, 1.05F);
            TextoFino.dibujar(g, font, ciclo, 214, 271, 0xFF8A919B, 1.1F);
            TextoFino.derecha(g, font, Math.round(menu.progreso() * 100) + "%", 400, 271, 0xFF5EC8F2, 1.1F);
            InstrumentosFinos.barraSegmentada(g, 214, 283, 400, 294,
                    24, menu.progreso(), 0xFF2D9FD4, 0xFFAEE8FF);
            TextoFino.dibujar(g, font,
                    Component.translatable("gui.celestech.procesado.hechas", menu.hechas()).getString(),
                    214, 299, 0xFF8A919B, 1.05F);
            for (int i = 0; i < 2; i++) {
                TextoFino.ajustado(g, font,
                        Component.translatable(claveExplica + "_" + (i + 1)).getString(),
                        414, 272 + i * 15, 166,
                        i == 0 ? 0xFFC8CDD3 : 0xFF8A919B, 1.0F);
            }
            // The monitor layout ends here and never draws the energy cell.
            return;
        }

        // Barra de proceso y explicación en dos líneas.
        TextoFino.dibujar(g, font, ciclo, 22, 272, 0xFF8A919B, 1.15F);
        TextoFino.derecha(g, font, Math.round(menu.progreso() * 100) + "%", 322, 272, 0xFF5EC8F2, 1.15F);
        InstrumentosFinos.barraSegmentada(g, 22, 288, 322, 300,
                26, menu.progreso(), 0xFF2D9FD4, 0xFFAEE8FF);
        for (int i = 0; i < 2; i++) {
            TextoFino.ajustado(g, font,
                    Component.translatable(claveExplica + "_" + (i + 1)).getString(),
                    340, 273 + i * 16, 240,
                    i == 0 ? 0xFFC8CDD3 : 0xFF8A919B, 1.05F);
        }

        // Celda de energía y, en la columna 356..512, su lectura y el estado del proceso.
        long cap = Math.max(1L, menu.maquina.energia().getMaxEnergyStored());
        long guardado = menu.energiaGuardada();
        int feTick = menu.consumo();
        final int x = 356;
        final int wt = 156;
        final int celdaY = 358;
        final int recRowY = 372;

        CeldaEnergia.Estado estadoCelda = celda.dibujar(g, font, 535, celdaY, menu.energia(), t, feTick > 0, true);

        int colEstado = CeldaEnergia.colorDe(estadoCelda);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.energia.titulo").getString(),
                x, 350, 0xFF8A919B, 1.1F);
        TextoFino.derecha(g, font, feTick + " FE/t", x + wt, 350, feTick > 0 ? colEstado : 0xFF8A919B, 1.1F);
        TextoFino.ajustado(g, font, CeldaEnergia.compacto(guardado) + " / " + CeldaEnergia.compacto(cap) + " FE",
                x, recRowY, wt, 0xFFF0F4F8, 1.25F);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.procesado.hechas", menu.hechas()).getString(),
                x, 396, 0xFF8A919B, 1.05F);
        TextoFino.dibujar(g, font, ciclo, x, 430, 0xFF8A919B, 1.1F);
        TextoFino.dibujar(g, font, Math.round(menu.progreso() * 100) + "%", x, 452,
                0xFF5EC8F2, 1.3F);
        // The tier text shows the raw tier, but its colour index is clamped to 0..5.
        TextoFino.derecha(g, font, "Tier " + menu.tier(), x + wt, 456,
                DibujoGui.COLOR_TIER[Mth.clamp(menu.tier(), 0, 5)], 1.1F);
        TextoFino.ajustado(g, font, Component.translatable(claveExplica + "_3").getString(),
                x, 476, wt, 0xFF8A919B, 1.0F);
        // The tooltip is drawn after everything else in the footer so that nothing covers it.
        celda.tooltip(g, font, mxf, myf, 535, celdaY, menu.energia(), cap, feTick, estadoCelda, 600, 512);
    }

    // ── Estructura ────────────────────────────────────────────────────────────

    /** Velos de entrada sobre los dos paneles de la pantalla. */
    public static void velos(GuiGraphics g, EntradaDePantalla entrada) {
        // Panel 1 covers the left column up to x 364, and panel 2 covers the right column from x
        // 372.
        EntradaDePantalla.velo(g, entrada.panel(1), 8, 8, 364, 320);
        EntradaDePantalla.velo(g, entrada.panel(2), 372, 8, 594, 320);
    }

    /** Panel con fondo en degradado, bisel y escuadras en dos esquinas, en un solo lote;
     *  el título va aparte con su subrayado. */
    public static void panelViejo(GuiGraphics g, Font font, int x0, int y0, int x1, int y1,
                               String titulo, int colorTitulo) {
        // Fondo en degradado.
        g.fillGradient(x0, y0, x1, y1, 0xFF0E161E, 0xFF070B10);
        DibujoGui.lote(g, () -> {
            // Líneas de barrido y puntitos dispersos para romper el plano.
            for (int y = y0 + 2; y < y1 - 2; y += 4)
                DibujoGui.rect(g, x0 + 2, y, x1 - 2, y + 1, DibujoGui.alfa(0xFFFFFFFF, 7));
            for (int i = 0; i < 70; i++) {
                // The dot positions come from multiplying by fixed constants and taking a modulo,
                // so they are identical every frame. The max(1, …) prevents a modulo by zero on
                // panels 8 px wide or tall, or smaller.
                int px = x0 + 4 + Math.floorMod(i * 7919 + 13, Math.max(1, x1 - x0 - 8));
                int py = y0 + 4 + Math.floorMod(i * 104729 + 7, Math.max(1, y1 - y0 - 8));
                DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(0xFFFFFFFF, 9));
            }
            // Bisel del panel.
            DibujoGui.rect(g, x0, y0, x1, y0 + 2, 0xFF3A4654);        // filo superior
            DibujoGui.rect(g, x0, y1 - 2, x1, y1, 0xFF1A222B);        // sombra inferior
            DibujoGui.rect(g, x0, y0, x0 + 2, y1, 0xFF2C3642);        // filo izquierdo
            DibujoGui.rect(g, x1 - 2, y0, x1, y1, 0xFF2C3642);        // filo derecho
            DibujoGui.rect(g, x0 + 2, y0 + 2, x1 - 2, y0 + 3, DibujoGui.alfa(0xFFFFFFFF, 22));
            // Escuadras de acento en las esquinas superior izquierda e inferior derecha.
            DibujoGui.rect(g, x0, y0, x0 + 16, y0 + 4, 0xFFFF9A3A);
            DibujoGui.rect(g, x0, y0, x0 + 4, y0 + 16, 0xFFFF9A3A);
            DibujoGui.rect(g, x1 - 16, y1 - 4, x1, y1, 0xFFFF9A3A);
            DibujoGui.rect(g, x1 - 4, y1 - 16, x1, y1, 0xFFFF9A3A);
        });
        TextoFino.dibujar(g, font, titulo, x0 + 10, y0 + 8, colorTitulo, 1.1F);
        DibujoGui.lote(g, () -> DibujoGui.rect(g, x0 + 10, y0 + 19,
                x0 + 10 + Math.round(font.width(titulo) * 1.1F), y0 + 20, DibujoGui.alfa(colorTitulo, 90)));
    }

    /** Título y regla bajo él, sin caja. */
    public static void panel(GuiGraphics g, Font font, int x0, int y0, int x1, int y1,
                             String titulo, int colorTitulo) {
        TextoFino.dibujar(g, font, titulo, x0 + 10, y0 + 8, colorTitulo, 1.1F);
        DibujoGui.lote(g, () -> DibujoGui.rect(g, x0 + 10, y0 + 19,
                x0 + 10 + Math.round(font.width(titulo) * 1.1F), y0 + 20, DibujoGui.alfa(colorTitulo, 80)));
    }

    // ── Materiales ────────────────────────────────────────────────────────────

    /**
     * Caja metalizada: contorno oscuro · relleno = {@code base} · canto superior claro
     * (visera) · canto inferior sombreado · estrías de chapa · remaches en las esquinas
     * cuando hay sitio. Un solo lote GL.
     */
    public static void metal(GuiGraphics g, int x0, int y0, int x1, int y1, int base) {
        DibujoGui.lote(g, () -> {
            // The dark outline goes first, and the fill inset by 2 px goes on top of it, leaving a
            // 2 px rim.
            DibujoGui.rect(g, x0, y0, x1, y1, DibujoGui.mezcla(base, NEGRO, 0.6F));
            DibujoGui.rect(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, base);
            int claro = DibujoGui.mezcla(base, BLANCO, 0.38F);
            DibujoGui.rect(g, x0 + 2, y0 + 2, x1 - 2, y0 + 4, claro);          // visera
            DibujoGui.rect(g, x0 + 2, y0 + 2, x0 + 4, y1 - 2, DibujoGui.mezcla(base, BLANCO, 0.2F));
            DibujoGui.rect(g, x0 + 2, y1 - 4, x1 - 2, y1 - 2, DibujoGui.mezcla(base, NEGRO, 0.4F));
            DibujoGui.rect(g, x1 - 4, y0 + 2, x1 - 2, y1 - 2, DibujoGui.mezcla(base, NEGRO, 0.3F));
            for (int y = y0 + 8; y < y1 - 6; y += 6)
                DibujoGui.rect(g, x0 + 4, y, x1 - 4, y + 1, DibujoGui.alfa(NEGRO, 26)); // estrías
            // Rivets are drawn only when the box is wider than 20 and taller than 14. Rivets sit 6
            // px in from each corner, so smaller boxes are skipped.
            if (x1 - x0 > 20 && y1 - y0 > 14) {
                int remache = DibujoGui.mezcla(base, BLANCO, 0.5F);
                DibujoGui.rect(g, x0 + 6, y0 + 6, x0 + 8, y0 + 8, remache);
                DibujoGui.rect(g, x1 - 8, y0 + 6, x1 - 6, y0 + 8, remache);
                DibujoGui.rect(g, x0 + 6, y1 - 8, x0 + 8, y1 - 6, remache);
                DibujoGui.rect(g, x1 - 8, y1 - 8, x1 - 6, y1 - 6, remache);
            }
        });
    }

    /** Vidrio: tinte liviano, bordes laterales y dos franjas de brillo. */
    public static void vidrio(GuiGraphics g, int x0, int y0, int x1, int y1) {
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x1, y1, DibujoGui.alfa(0xFF9FD0E8, 14));
            DibujoGui.rect(g, x0, y0, x0 + 2, y1, DibujoGui.alfa(0xFFBFE4F4, 130));       // borde izq
            DibujoGui.rect(g, x1 - 2, y0, x1, y1, DibujoGui.alfa(0xFF7FA8BC, 130));       // borde der
            DibujoGui.rect(g, x0 + 5, y0 + 3, x0 + 8, y1 - 3, DibujoGui.alfa(BLANCO, 34)); // brillo
            DibujoGui.rect(g, x1 - 9, y0 + 3, x1 - 8, y1 - 3, DibujoGui.alfa(BLANCO, 14));
        });
    }

    // ── Energía / flujo ────────────────────────────────────────────────────────

    /** Segmento grueso: cuadrados de {@code grosor} px muestreados a lo largo del trazo. */
    public static void linea(GuiGraphics g, float x0, float y0, float x1, float y1, int grosor, int color) {
        DibujoGui.lote(g, () -> {
            float dx = x1 - x0, dy = y1 - y0;
            // The step size is half the thickness, so adjacent squares overlap and leave no gaps.
            // Example: grosor 6 with dx 30 and dy 10 gives ceil(30 / 3) = 10 steps and 11 squares.
            // For grosor 1, grosor / 2 is 0, and the max(1, …) turns that into one square per
            // pixel instead of a division by zero.
            int pasos = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / Math.max(1, grosor / 2)));
            for (int i = 0; i <= pasos; i++) {
                int px = Math.round(x0 + dx * i / pasos), py = Math.round(y0 + dy * i / pasos);
                // The square is offset by grosor / 2 using integer division. For odd widths it is
                // therefore not centred: grosor 3 covers px-1 up to px+2.
                DibujoGui.rect(g, px - grosor / 2, py - grosor / 2, px - grosor / 2 + grosor, py - grosor / 2 + grosor, color);
            }
        });
    }

    /**
     * Relámpago desde (x0,y0) a (x1,y1) en {@code tramos} segmentos; los puntos intermedios
     * se desvían hasta {@code desvio} px en x y la mitad en y. Aura ancha a baja opacidad,
     * cuerpo y núcleo brillante. {@code semilla} fija la forma.
     */
    public static void rayo(GuiGraphics g, float x0, float y0, float x1, float y1,
                             int semilla, int color, int nucleo, int tramos, float desvio) {
        float ax = x0, ay = y0;
        for (int s = 1; s <= tramos; s++) {
            float f = s / (float) tramos;
            // Only the intermediate points are jittered. When s == tramos the offset is 0, so the
            // ray always ends exactly at (x1, y1). The x jitter spans ±desvio and the y jitter
            // spans ±desvio / 2.
            float bx = Mth.lerp(f, x0, x1) + (s < tramos ? ((ruido(semilla, s, 1) - 0.5F) * 2 * desvio) : 0);
            float by = Mth.lerp(f, y0, y1) + (s < tramos ? ((ruido(semilla, s, 2) - 0.5F) * desvio) : 0);
            // The three passes go from widest to thinnest, so the core is drawn on top of the body
            // and the body on top of the aura. With tramos ≤ 0 the loop draws nothing.
            linea(g, ax, ay, bx, by, 6, DibujoGui.alfa(color, 70));
            linea(g, ax, ay, bx, by, 3, color);
            linea(g, ax, ay, bx, by, 1, nucleo);
            ax = bx; ay = by;
        }
    }

    /** Hash→[0,1] barato y estable: las mismas entradas dan siempre el mismo valor. */
    public static float ruido(int a, int b, int c) {
        // This is an integer hash whose multiplications are allowed to overflow and wrap. The
        // result is deterministic: the same (a, b, c) always gives the same value, which is what
        // keeps a ray's shape steady from frame to frame.
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        // Sixteen bits from the middle of the mixed hash are divided by 65535, so the result lies
        // in [0, 1] inclusive.
        h ^= h >>> 13; h *= 1540483477; return ((h >>> 8) & 0xFFFF) / 65535.0F;
    }

    /** Anillo elíptico fino (órbita), muestreado por ángulo. {@code mitad}: 0 completo,
     *  positivo solo la mitad inferior (seno ≥ 0), negativo solo la superior (seno &lt; 0). */
    public static void elipse(GuiGraphics g, int cx, int cy, int rx, int ry,
                              int color, int mitad, int puntos) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < puntos; i++) {
                double a = 2.0 * Math.PI * i / puntos;
                double s = Math.sin(a);
                // Screen y grows downward, so sin ≥ 0 is the lower half. A positive mitad keeps
                // only those points, a negative mitad keeps only the points with sin < 0, and 0
                // keeps every point.
                if ((mitad >= 0 || s < 0) && (mitad <= 0 || s >= 0)) {
                    int x = cx + (int) Math.round(Math.cos(a) * rx);
                    int y = cy + (int) Math.round(s * ry);
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1, color);
                }
            }
        });
    }

    /** Partícula sobre la órbita: aura de radio 4 px + núcleo de radio 2 px. */
    public static void nodo(GuiGraphics g, int cx, int cy, int rx, int ry, float giro, int color) {
        int x = cx + Math.round(Mth.cos(giro) * rx), y = cy + Math.round(Mth.sin(giro) * ry);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x - 4, y - 4, x + 4, y + 4, DibujoGui.alfa(color, 90));
            DibujoGui.rect(g, x - 2, y - 2, x + 2, y + 2, DibujoGui.mezcla(color, BLANCO, 0.6F));
        });
    }

    /**
     * Tubería de polilínea en capas: contorno oscuro, cuerpo de acero y un filo claro de
     * 1 px en el borde superior (tramos horizontales) o izquierdo (tramos verticales).
     */
    public static void tubo(GuiGraphics g, int[][] p, int medio) {
        DibujoGui.lote(g, () -> {
            // The layers are drawn one at a time across all segments: outline (grown by medio),
            // then body (grown by medio-1), then highlight. Because each layer covers the whole
            // polyline before the next starts, the body hides the outlines where segments meet at
            // corners.
            for (int k = 0; k < 3; k++) {
                int dentro = k == 0 ? medio : k == 1 ? medio - 1 : 0;
                int color = k == 0 ? ACERO_OSCURO : k == 1 ? ACERO : ACERO_CLARO;
                for (int i = 0; i < p.length - 1; i++) {
                    int x0 = Math.min(p[i][0], p[i + 1][0]), x1 = Math.max(p[i][0], p[i + 1][0]);
                    int y0 = Math.min(p[i][1], p[i + 1][1]), y1 = Math.max(p[i][1], p[i + 1][1]);
                    // Each segment is drawn as its min/max bounding box, so only axis-aligned
                    // segments come out as straight pipe.
                    if (k < 2) DibujoGui.rect(g, x0 - dentro, y0 - dentro, x1 + dentro, y1 + dentro, color);
                    else if (y0 == y1) // tramo horizontal: filo claro arriba
                        DibujoGui.rect(g, x0 - medio + 1, y0 - medio + 1, x1 + medio - 1, y0 - medio + 2, DibujoGui.alfa(color, 160));
                    else // tramo vertical: filo claro a la izquierda
                        DibujoGui.rect(g, x0 - medio + 1, y0, x0 - medio + 2, y1, DibujoGui.alfa(color, 160));
                }
            }
        });
    }

    /**
     * Partículas (2 px + estela decreciente) que recorren la polilínea con el tiempo a
     * {@code velocidad}. Si {@code paquetes} &gt; 1 se reparten equiespaciadas. Un lote
     * para todas las partículas.
     */
    public static void flujo(GuiGraphics g, int[][] p, float t, float velocidad, int paquetes, int color) {
        if (paquetes <= 0) return;
        // Segment lengths are measured as |dx| + |dy|. That equals the true length only for
        // horizontal or vertical segments, which is how tubo draws them.
        float largo = 0; float[] tramo = new float[p.length - 1];
        for (int i = 0; i < tramo.length; i++) {
            tramo[i] = Math.abs(p[i + 1][0] - p[i][0]) + Math.abs(p[i + 1][1] - p[i][1]);
            largo += tramo[i];
        }
        // A polyline whose points all coincide has zero length. Returning here avoids a modulo by
        // zero.
        if (largo <= 0) return;
        final float l = largo;
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < paquetes; k++) {
                for (int cola = 0; cola < 4; cola++) {
                    // Packets are spread evenly along the path. For example, with largo 100 and 4
                    // packets the starting offsets are 0, 25, 50 and 75. Each tail dot trails the
                    // previous one by 5 px, and the modulo wraps positions back to the start of
                    // the path.
                    float s = Mth.positiveModulo(t * velocidad + k * l / paquetes - cola * 5, l);
                    int i = 0;
                    // This walks the segments to find the one containing s. The loop stops at the
                    // last segment, so any leftover length is placed on that segment.
                    while (i < tramo.length - 1 && s > tramo[i]) { s -= tramo[i]; i++; }
                    // A zero-length segment gives u = 0 instead of dividing by zero.
                    float u = tramo[i] == 0 ? 0 : s / tramo[i];
                    int x = Math.round(p[i][0] + (p[i + 1][0] - p[i][0]) * u);
                    int y = Math.round(p[i][1] + (p[i + 1][1] - p[i][1]) * u);
                    int r = cola == 0 ? 2 : 1;
                    // The head dot is 2 px in radius and lightened toward white. The three tail
                    // dots are 1 px in radius, with alpha 155, 100 and 45.
                    DibujoGui.rect(g, x - r, y - r, x + r, y + r, cola == 0
                            ? DibujoGui.mezcla(color, BLANCO, 0.5F) : DibujoGui.alfa(color, 210 - cola * 55));
                }
            }
        });
    }

    /**
     * Riel horizontal: tubo de un tramo con una marca triangular junto al extremo derecho
     * y, si está vivo, un paquete de flujo recorriéndolo.
     */
    public static void riel(GuiGraphics g, int x0, int x1, int y, boolean vivo, float t, int color) {
        int[][] p = {{x0, y}, {x1, y}};
        tubo(g, p, 3);
        // Marca triangular, en el color del riel si está vivo.
        DibujoGui.lote(g, () -> {
        int xf = Math.max(x0, x1) - 5;
        for (int k = 0; k < 4; k++)
            DibujoGui.rect(g, xf - k, y - 4 + k, xf - k + 1, y + 4 - k, DibujoGui.alfa(vivo ? color : 0xFF8A919B, 200));
        });
        // One packet at 40 px per second travels the rail only while it is live.
        if (vivo) flujo(g, p, t, 40.0F, 1, color);
    }

    /** Resplandor circular: discos concéntricos a baja opacidad, más intensos hacia el centro. */
    public static void halo(GuiGraphics g, int cx, int cy, int r, int color, int alfaMax) {
        DibujoGui.lote(g, () -> {
            // Discs go from radius r inward in steps of 4. Each smaller disc is drawn over the
            // larger ones, so alpha builds up toward the centre.
            for (int k = r; k > 0; k -= 4)
                for (int dy = -k; dy <= k; dy += 2) {
                    // This is the half-width of the circle at row dy. Rows are 2 px tall.
                    int mitad = (int) Math.sqrt((double) k * k - (double) dy * dy);
                    // Example with r 20 and alfaMax 90: the outer disc has alpha 0 + 3 = 3, and
                    // the disc at k = 4 has alpha 90·16/20/3 + 3 = 27. The math is integer, so the
                    // result is truncated.
                    DibujoGui.rect(g, cx - mitad, cy + dy, cx + mitad, cy + dy + 2,
                            DibujoGui.alfa(color, (alfaMax * (r - k) / r / 3) + 3));
                }
        });
    }

    /** Círculo sólido. */
    public static void disco(GuiGraphics g, int cx, int cy, int r, int color) {
        DibujoGui.lote(g, () -> {
            for (int dy = -r; dy <= r; dy++) {
                // One row of 1 px for each dy from -r to r, so 2r + 1 rows in total.
                int mitad = (int) Math.sqrt((double) r * r - (double) dy * dy);
                DibujoGui.rect(g, cx - mitad, cy + dy, cx + mitad, cy + dy + 1, color);
            }
        });
    }

    /**
     * Tanque con fluido animado: líquido en degradado de dos colores con onda superior,
     * burbujas, collares metálicos y escala de graduación. {@code gas} ralentiza el
     * movimiento y aclara superficie y burbujas; {@code aviso} enrojece el borde.
     */
    public static void tanque(GuiGraphics g, int x0, int y0, int x1, int y1, float nivel,
                              int cA, int cB, int cS, int alfaLiquido, float t, int burbujas, boolean gas, boolean aviso) {
        // nivel is clamped to [0, 1] before use. Example: h 50 and nivel 0.3 give a surface 15 px
        // above y1.
        int h = y1 - y0, top = y1 - Math.round(h * Mth.clamp(nivel, 0.0F, 1.0F));
        DibujoGui.lote(g, () -> {
            // Collares superior e inferior.
            DibujoGui.rect(g, x0 - 4, y0 - 8, x1 + 4, y0, ACERO);
            DibujoGui.rect(g, x0 - 4, y0 - 8, x1 + 4, y0 - 6, ACERO_CLARO);    // canto
            DibujoGui.rect(g, x0 - 4, y0 - 2, x1 + 4, y0, ACERO_OSCURO);        // sombra
            DibujoGui.rect(g, x0 - 4, y1, x1 + 4, y1 + 8, ACERO);
            DibujoGui.rect(g, x0 - 4, y1, x1 + 4, y1 + 2, ACERO_CLARO);
            DibujoGui.rect(g, x0 - 4, y1 + 6, x1 + 4, y1 + 8, ACERO_OSCURO);
            // Cuerpo: borde (rojo si hay aviso) e interior oscuro.
            DibujoGui.rect(g, x0 - 2, y0, x1 + 2, y1, aviso ? 0xFFFF5A5A : 0xFF39424D); // borde
            DibujoGui.rect(g, x0, y0, x1, y1, 0xFF04080C);                      // vacío
            // Levels at or below 0.002 draw no liquid, so an almost-empty tank shows no surface
            // line.
            if (nivel > 0.002F) {
                // Líquido en franjas de 2 px con degradado de cA a cB.
                for (int y = top; y < y1; y += 2)
                    DibujoGui.rect(g, x0, y, x1, Math.min(y + 2, y1), DibujoGui.alfa(
                            DibujoGui.mezcla(cA, cB, (y - top) / (float) Math.max(1, y1 - top)), alfaLiquido));
                // Superficie ondulada: crestas de 2px sobre un seno desfasado por x.
                for (int x = x0; x < x1; x += 2) {
                    int off = Math.round(1.6F * Mth.sin(x * 0.22F + t * (gas ? 2.2F : 3.0F)));
                    // The wave crest is kept inside the tank so it never draws over the collars.
                    int yy = Mth.clamp(top + off, y0, y1 - 2);
                    DibujoGui.rect(g, x, yy, x + 2, yy + 2, DibujoGui.alfa(cS, gas ? 190 : 235));
                    // When the crest rises above the surface, the gap between the crest and the
                    // surface is filled with liquid so the wave never looks detached.
                    if (off < 0) DibujoGui.rect(g, x, yy + 2, x + 2, top + 1, DibujoGui.alfa(cA, alfaLiquido));
                }
                // Burbujas que suben desde el fondo.
                if (y1 - top > 12) for (int i = 0; i < burbujas; i++) {
                    // The step 0.618 staggers the phase of each bubble so they do not rise in
                    // step. Gas moves at half the speed.
                    float f = Mth.positiveModulo(t * (gas ? 0.16F : 0.32F) + i * 0.618F, 1.0F);
                    int yy = y1 - 4 - Math.round(f * (y1 - top - 8));
                    int xx = x0 + 5 + Math.floorMod(i * 17, Math.max(1, x1 - x0 - 10))
                            + Math.round(Mth.sin(t * 2 + i) * 2);
                    DibujoGui.rect(g, xx, yy, xx + 2, yy + 2, DibujoGui.alfa(BLANCO, gas ? 90 : 140));
                }
            }
            // Reflejo de vidrio + escala de graduación a la derecha del tanque.
            DibujoGui.rect(g, x0 + 4, y0 + 4, x0 + 8, y1 - 4, DibujoGui.alfa(BLANCO, 40));
            DibujoGui.rect(g, x0 + 10, y0 + 4, x0 + 11, y1 - 4, DibujoGui.alfa(BLANCO, 18));
            DibujoGui.rect(g, x1 - 6, y0, x1 - 2, y1, DibujoGui.alfa(NEGRO, 100));      // sombra interior
            // There are five ticks at 0, 25, 50, 75 and 100 % of the height. The even ones are
            // longer.
            for (int k = 0; k <= 4; k++) {
                int y = y1 - h * k / 4;
                DibujoGui.rect(g, x1 + 5, y - 1, x1 + (k % 2 == 0 ? 13 : 9), y + 1, DibujoGui.alfa(BLANCO, 120));
            }
        });
    }
}
