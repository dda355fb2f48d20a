/*
 * Builds the REI recipe-viewer categories that lay out panels for generic machine recipes, the
 * fabricator, multiblock blueprints and the foundry. Every category's setupDisplay reads the game
 * object from the ReiDisplay with valor(). It then adds one background canvas widget, whose
 * drawing and tooltip lambdas run each frame. Slots, fluid tanks and an optional 3D viewer are
 * added afterwards so they sit on top. All positions are offsets from a panel rectangle inset 4 px
 * from the REI bounds, which is why each width and height returns the panel size plus 8.
 */
package com.velnevex.celestech.integracion.rei;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.ensamblador.CosteEstructura;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.CalorAstro;
import com.velnevex.celestech.fundicion.Firma;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.fundicion.ReglasFundicion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;

/** Las categorías (paneles) de REI y su maquetación. Las coordenadas de
 *  dibujo dentro de {@code ChasisFino.enFino} van a escala doble. */
final class ReiCategorias {

    /**
     * Holder of the nested category classes only; it is never instantiated.
     */
    private ReiCategorias() {
    }

    /** Panel genérico de máquina: entradas, salidas y la máquina (1×1 o visor 3D). */
    static final class Panel<T> implements DisplayCategory<ReiDisplay<T>> {
        private final CategoryIdentifier<ReiDisplay<T>> id;
        private final Component titulo;
        private final PanelRecetaMaquina.Maquina maquina;
        /**
         * Turns the displayed value into the layout view; it is applied anew on every setupDisplay
         * call.
         */
        private final Function<T, PanelRecetaMaquina.Vista> vista;
        private final Renderer icono;

        Panel(CategoryIdentifier<ReiDisplay<T>> id, String clave,
                PanelRecetaMaquina.Maquina maquina,
                Function<T, PanelRecetaMaquina.Vista> vista) {
            this.id = id;
            this.titulo = Component.translatable("jei.celestech." + clave);
            this.maquina = maquina;
            this.vista = vista;
            // The icon is built once from the machine's icon and reused by getIcon.
            this.icono = EntryStacks.of(maquina.icono());
        }

        @Override
        public CategoryIdentifier<? extends ReiDisplay<T>> getCategoryIdentifier() {
            return id;
        }

        @Override
        public Component getTitle() {
            return titulo;
        }

        @Override
        public Renderer getIcon() {
            return icono;
        }

        @Override
        public int getDisplayWidth(ReiDisplay<T> display) {
            // 224 px of panel plus the 4 px inset on each side.
            return 232;
        }

        @Override
        public int getDisplayHeight() {
            // 100 px of panel plus the 4 px inset on each side.
            return 108;
        }

        @Override
        public List<Widget> setupDisplay(ReiDisplay<T> display, Rectangle bounds) {
            PanelRecetaMaquina.Vista v = vista.apply(display.valor());
            // The inset matches the extra 8 px in getDisplayWidth and getDisplayHeight, leaving a
            // 4 px margin all round.
            Rectangle panel = new Rectangle(bounds.x + 4, bounds.y + 4,
                    224, 100);
            List<Widget> out = new ArrayList<>();
            // lienzo primero, como fondo; las ranuras van encima
            out.add(ReiWidgets.lienzo(panel,
                    (g, mx, my) -> PanelRecetaMaquina.dibujar(g, v, maquina),
                    (mx, my) -> PanelRecetaMaquina.tooltipComponentes(v, mx, my)));
            // Absolute screen origin of the panel; every PanelRecetaMaquina offset below is
            // relative to it, so the slots line up with what the canvas draws.
            int ox = panel.x;
            int oy = panel.y;
            int ni = v.entradasItem().size();
            int nf = v.entradasFluido().size();
            for (int i = 0; i < ni; i++) {
                // Input items start at column x 7; itemY receives the item count, so the vertical
                // position of each slot depends on how many inputs there are.
                out.add(ReiWidgets.slotItem(ox + PanelRecetaMaquina.itemX(7, i),
                        oy + PanelRecetaMaquina.itemY(ni, i), v.entradasItem().get(i), true));
            }
            for (int k = 0; k < nf; k++) {
                // Input fluid tanks are placed after the ni item columns at a fixed y of 22.
                ReiWidgets.agregarFluido(out, ox + PanelRecetaMaquina.tanqueX(7, ni, k), oy + 22,
                        v.entradasFluido().get(k), true);
            }
            // The output column start is derived from the whole view, so outputs move when there
            // are more inputs.
            int xs = PanelRecetaMaquina.xSalidas(v);
            int no = v.salidasItem().size();
            int nfo = v.salidasFluido().size();
            for (int i = 0; i < no; i++) {
                int sx = ox + PanelRecetaMaquina.itemX(xs, i);
                int sy = oy + PanelRecetaMaquina.itemY(no, i);
                out.add(ReiWidgets.slotItem(sx, sy,
                        PanelRecetaMaquina.alternativasDeCelda(v.salidasItem().get(i)), false));
                // The probability list may be shorter than the outputs, and missing entries count
                // as certain. With probabilities [0.5] and two outputs, only the first output gets
                // a badge.
                float p = i < v.probabilidades().size() ? v.probabilidades().get(i) : 1f;
                if (p < 1f) {
                    out.add(ReiWidgets.insigniaProbabilidad(sx, sy, p));
                }
            }
            for (int k = 0; k < nfo; k++) {
                ReiWidgets.agregarFluido(out, ox + PanelRecetaMaquina.tanqueX(xs, no, k), oy + 22,
                        List.of(v.salidasFluido().get(k)), false);
            }
            Plano plano = maquina.plano();
            if (plano == null) {
                // Without a blueprint, a 1×1 machine is placed halfway between c[0] and c[1]. For
                // c = {80, 140}, it lands at ox + 110, 25 px down.
                int[] c = PanelRecetaMaquina.centro(v);
                ReiWidgets.agregarMaquina1x1(out, ox + (c[0] + c[1]) / 2, oy + 25, maquina, v.ticks());
            } else {
                // With a blueprint, visor(v) gives the viewer box as x0, y0, x1, y1 relative to
                // the panel.
                int[] caja = PanelRecetaMaquina.visor(v);
                ReiWidgets.agregarVisor3D(out, ox + caja[0], oy + caja[1], ox + caja[2], oy + caja[3],
                        plano, maquina.icono());
            }
            return out;
        }
    }

    /* ===== fabricador: rejilla 3×3, visor, salida y los pasos de la
     * secuencia como texto (sin COGER ni UNIR, hasta cinco líneas). */
    static final class Fabricador implements DisplayCategory<ReiDisplay<RecetaFabricador>> {
        /**
         * Layout constants are in GUI pixels; the canvas code doubles them inside enFino, and the
         * slot widgets use them as they are.
         */
        static final int X_REJILLA = 10, Y_REJILLA = 21;
        static final int X_VISOR = 92, X_VISOR1 = 172, Y_VISOR0 = 22, Y_VISOR1 = 75;
        static final int X_SALIDA = 202, Y_SALIDA = 40;
        static final int X_PASOS = 228;
        static final int ANCHO = 280;

        private final CategoryIdentifier<ReiDisplay<RecetaFabricador>> id;
        /**
         * A fixed machine description supplies the title and the optional blueprint for the
         * viewer.
         */
        private final PanelRecetaMaquina.Maquina maquina = new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_FABRICADOR.get(), 1,
                PanelRecetaMaquina.Animacion.GENERICA, 0, 0);

        Fabricador(CategoryIdentifier<ReiDisplay<RecetaFabricador>> id) {
            this.id = id;
        }

        @Override
        public CategoryIdentifier<? extends ReiDisplay<RecetaFabricador>> getCategoryIdentifier() {
            return id;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("jei.celestech.fabricador");
        }

        @Override
        public Renderer getIcon() {
            return EntryStacks.of(ModBloques.NUCLEO_FABRICADOR.get());
        }

        @Override
        public int getDisplayWidth(ReiDisplay<RecetaFabricador> display) {
            // 280 px of panel plus the 4 px inset on each side.
            return ANCHO + 8;
        }

        @Override
        public int getDisplayHeight() {
            return 108;
        }

        @Override
        public List<Widget> setupDisplay(ReiDisplay<RecetaFabricador> display, Rectangle bounds) {
            RecetaFabricador r = display.valor();
            // This view holds no inputs or outputs, only ticks and energy, so it feeds just the
            // footer and its tooltips.
            PanelRecetaMaquina.Vista pieVista = new PanelRecetaMaquina.Vista(
                    List.of(), List.of(), List.of(), List.of(), List.of(), r.ticks(), r.energia(), null);
            Rectangle panel = new Rectangle(bounds.x + 4, bounds.y + 4, ANCHO, 100);
            List<Widget> out = new ArrayList<>();
            out.add(ReiWidgets.lienzo(panel, (g, mx, my) -> {
                var font = Minecraft.getInstance().font;
                float fase = PanelRecetaMaquina.fase(r.ticks());
                DibujoGui.vaciar(g);
                ChasisFino.enFino(g, () -> {
                    PanelRecetaMaquina.marco(g, ANCHO, 100);
                    PanelRecetaMaquina.titulo(g, font, maquina, r.tier(), ANCHO);
                    // Doubled coordinates, so this spans GUI x 4 to 276.
                    ChasisFino.hueco(g, 8, 38, 552, 156);
                    // rejilla 3×3 de ingredientes (los huecos sin ingrediente, como panel) + ranura de salida
                    for (int k = 0; k < 9; k++) {
                        // k % 3 gives the column and k / 3 the row, with an 18 px pitch and 1 px
                        // inset. For k = 5, that is column 2, row 1, so rx = 47 and ry = 40.
                        int rx = X_REJILLA + (k % 3) * 18 + 1, ry = Y_REJILLA + (k / 3) * 18 + 1;
                        if (k < r.entradas().size()) {
                            ChasisFino.ranura(g, rx, ry);
                        } else {
                            // Cells with no ingredient get a plain panel in doubled units with a 2
                            // px rim. For rx 47 and ry 40, it runs from 92,78 to 128,114, which is
                            // a 32 px slot plus 2 on each side.
                            ChasisFino.panel(g, rx * 2 - 2, ry * 2 - 2, rx * 2 + 32 + 2, ry * 2 + 32 + 2);
                        }
                    }
                    ChasisFino.ranura(g, X_SALIDA + 1, Y_SALIDA + 1);
                    // el visor, con un tubo a cada lado
                    PanelRecetaMaquina.marcoVisor(g, X_VISOR * 2, Y_VISOR0 * 2, X_VISOR1 * 2, Y_VISOR1 * 2);
                    // The tubes fill the gaps between the grid, which ends at GUI 64, and the
                    // viewer, then between the viewer and the output slot at GUI 202.
                    PanelRecetaMaquina.tubo(g, 132, 160, 90, fase);
                    PanelRecetaMaquina.tubo(g, 356, 380, 90, fase);
                    // la secuencia, sin COGER ni UNIR
                    TextoFino.ajustado(g, font, Component.translatable("jei.celestech.fabricador.pasos_titulo").getString(),
                            X_PASOS * 2, 44, 88, 0xFF8A919B, 1.25f);
                    // COGER and UNIR are dropped before listing, so the numbering counts only the
                    // remaining steps.
                    List<PasoFabricador> pasos = r.secuencia(false).stream()
                            .filter(p -> p != PasoFabricador.COGER && p != PasoFabricador.UNIR).collect(Collectors.toList());
                    // At most five steps are shown, numbered from 1 and spaced 15 doubled px apart
                    // starting at 62.
                    for (int i = 0; i < pasos.size() && i < 5; i++) {
                        TextoFino.ajustado(g, font, (i + 1) + "  " + pasos.get(i).texto().getString(),
                                X_PASOS * 2, 62 + i * 15, 88, 0xFFFFC24D, 1.3f);
                    }
                    PanelRecetaMaquina.pie(g, font, pieVista, fase, ANCHO);
                });
            }, (mx, my) -> PanelRecetaMaquina.tooltipComponentes(pieVista, mx, my)));
            int ox = panel.x, oy = panel.y;
            // Must repeat the grid arithmetic used in the canvas, in GUI pixels plus the origin,
            // or the slots drift off their drawn frames.
            for (int k = 0; k < r.entradas().size(); k++) {
                out.add(ReiWidgets.slotItem(ox + X_REJILLA + (k % 3) * 18 + 1, oy + Y_REJILLA + (k / 3) * 18 + 1,
                        Arrays.asList(r.entradas().get(k).getItems()), true));
            }
            out.add(ReiWidgets.slotItem(ox + X_SALIDA + 1, oy + Y_SALIDA + 1, List.of(r.salida()), false));
            Plano plano = maquina.plano();
            // Without a blueprint, the viewer frame is still drawn, but nothing is placed in it.
            if (plano != null) {
                ReiWidgets.agregarVisor3D(out, ox + X_VISOR, oy + Y_VISOR0, ox + X_VISOR1, oy + Y_VISOR1,
                        plano, maquina.icono());
            }
            return out;
        }
    }

    /* ===== el plano multibloques: el plano girando arriba y la franja de
     * materiales abajo ===== */
    static final class Multibloques implements DisplayCategory<ReiDisplay<Plano>> {
        /**
         * FRANJA is the height of the bottom cost strip, and POR_FILA is the number of cost slots
         * per row before wrapping.
         */
        static final int ANCHO = 170, ALTO = 172, FRANJA = 68, POR_FILA = 5;

        private final CategoryIdentifier<ReiDisplay<Plano>> id;

        Multibloques(CategoryIdentifier<ReiDisplay<Plano>> id) {
            this.id = id;
        }

        @Override
        public CategoryIdentifier<? extends ReiDisplay<Plano>> getCategoryIdentifier() {
            return id;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("jei.celestech.multibloques");
        }

        @Override
        public Renderer getIcon() {
            return EntryStacks.of(ModItems.HOLOTABLETA.get());
        }

        @Override
        public int getDisplayWidth(ReiDisplay<Plano> display) {
            return ANCHO + 8;
        }

        @Override
        public int getDisplayHeight() {
            // 172 px of panel plus the 4 px inset.
            return ALTO + 8;
        }

        @Override
        public List<Widget> setupDisplay(ReiDisplay<Plano> display, Rectangle bounds) {
            Plano plano = display.valor();
            // The minimum tier drives the rendered view state, the cost list and the assembler
            // item alike.
            int tier = plano.tierMinimo();
            Rectangle panel = new Rectangle(bounds.x + 4, bounds.y + 4, ANCHO, ALTO);
            List<Widget> out = new ArrayList<>();
            out.add(ReiWidgets.lienzo(panel, (g, mx, my) -> {
                // el plano girando, en su banda superior
                float t = (Util.getMillis() % 1_000_000L) / 1000.0f;
                // This canvas does not use enFino, so it works in plain GUI pixels. The dark band
                // covers y 0 to 106, just past the top of the strip at 104.
                g.fill(0, 0, ANCHO, ALTO - FRANJA + 2, 0xFF0A0D12);
                // The blueprint is drawn inside a 1 px border of the band: 1,1 to 169,105.
                VistaPlano.dibujar(g, plano, 1, 1,
                        ANCHO - 1, ALTO - FRANJA + 1,
                        new VistaPlano.Estado(200f + t * 12f, 26f, 1f, -1, 0f, -1f, tier),
                        Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
                var font = Minecraft.getInstance().font;
                g.drawString(font, plano.nombre(), 3, 3, 0xFFFFD27A, false);
                // At 140,139 the arrow sits between the loader slot, which ends at x 130, and the
                // assembler slot at x 152.
                g.drawString(font, "→", ANCHO - 30, ALTO - 33, 0xFFFF9A3A, false);
            }, null));
            int ox = panel.x, oy = panel.y;
            // la franja de costes
            java.util.List<ItemStack> coste = CosteEstructura.coste(plano, tier);
            // Slots wrap every POR_FILA. For i = 7, the column is 2 and the row is 1, giving ox +
            // 42 and oy + 104 + 6 + 20 = oy + 130.
            for (int i = 0; i < coste.size(); i++) {
                out.add(ReiWidgets.slotItem(ox + 2 + (i % POR_FILA) * 20,
                        oy + ALTO - FRANJA + 6 + (i / POR_FILA) * 20, List.of(coste.get(i)), true));
            }
            // A plain REI slot created directly, without the input/output flag that slotItem
            // takes.
            out.add(Widgets.createSlot(new Point(ox + ANCHO - 58, oy + ALTO - 38))
                    .entry(EntryStacks.of(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get())));
            // The result is the assembler item bound to this blueprint and tier.
            out.add(ReiWidgets.slotItem(ox + ANCHO - 18, oy + ALTO - 38,
                    List.of(EnsambladorItem.con(plano, tier)), false));
            // The controller block sits 22 px above the assembler, also flagged as an output.
            out.add(ReiWidgets.slotItem(ox + ANCHO - 18, oy + ALTO - 60,
                    List.of(new ItemStack(plano.controlador())), false));
            return out;
        }
    }

    /** Maquetado de la fundición: fila de entradas y salida, visor, tipo de
     *  fusión, firma y los astros que sirven de calor con su ritmo. */
    static final class Fundicion implements DisplayCategory<ReiDisplay<RecetaFundicion>> {
        /**
         * GUI-pixel positions of the crucible row, the first input, the output slot and the
         * viewer.
         */
        static final int Y_FILA = 24, X_ENTRADAS = 10, X_SALIDA = 100, X_VISOR = 200;
        static final int ANCHO = 264;

        private final CategoryIdentifier<ReiDisplay<RecetaFundicion>> id;
        private final PanelRecetaMaquina.Maquina maquina = new PanelRecetaMaquina.Maquina(
                ModBloques.NUCLEO_FUNDICION.get(), 0,
                PanelRecetaMaquina.Animacion.GENERICA, 0, 0);

        Fundicion(CategoryIdentifier<ReiDisplay<RecetaFundicion>> id) {
            this.id = id;
        }

        @Override
        public CategoryIdentifier<? extends ReiDisplay<RecetaFundicion>> getCategoryIdentifier() {
            return id;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("jei.celestech.fundicion");
        }

        @Override
        public Renderer getIcon() {
            return EntryStacks.of(ModBloques.NUCLEO_FUNDICION.get());
        }

        @Override
        public int getDisplayWidth(ReiDisplay<RecetaFundicion> display) {
            return ANCHO + 8;
        }

        @Override
        public int getDisplayHeight() {
            return 108;
        }

        @Override
        public List<Widget> setupDisplay(ReiDisplay<RecetaFundicion> display, Rectangle bounds) {
            RecetaFundicion r = display.valor();
            // No energy is shown for the foundry, so the footer view carries only ticks.
            PanelRecetaMaquina.Vista pieVista = new PanelRecetaMaquina.Vista(
                    List.of(), List.of(), List.of(), List.of(), List.of(), r.ticks(), 0, null);
            Rectangle panel = new Rectangle(bounds.x + 4, bounds.y + 4, ANCHO, 100);
            List<Widget> out = new ArrayList<>();
            out.add(ReiWidgets.lienzo(panel, (g, mx, my) -> {
                var font = Minecraft.getInstance().font;
                float fase = PanelRecetaMaquina.fase(r.ticks());
                DibujoGui.vaciar(g);
                ChasisFino.enFino(g, () -> {
                    PanelRecetaMaquina.marco(g, ANCHO, 100);
                    PanelRecetaMaquina.titulo(g, font, maquina, 0, ANCHO);
                    // Doubled coordinates, so this spans GUI x 4 to 260.
                    ChasisFino.hueco(g, 8, 38, 520, 156);
                    // la fila del crisol
                    for (int k = 0; k < r.entradas().size(); k++) {
                        // Inputs sit 20 px apart in one row, with a 1 px inset matching the slot
                        // widgets below.
                        ChasisFino.ranura(g, X_ENTRADAS + 1 + k * 20, Y_FILA + 1);
                    }
                    ChasisFino.ranura(g, X_SALIDA + 1, Y_FILA + 1);
                    // Doubled frame for GUI 200..258 × 22..75, matching the 3D viewer box below.
                    PanelRecetaMaquina.marcoVisor(g, X_VISOR * 2, 44, (X_VISOR + 58) * 2, 150);
                    // The tube begins 4 px after the last input and runs to doubled 176, just
                    // before the output. With three inputs, it starts at 74, or 148 doubled.
                    int xTubo = X_ENTRADAS + r.entradas().size() * 20 + 4;
                    PanelRecetaMaquina.tubo(g, xTubo * 2, 176, 52, fase);
                    // el tipo de fusión y la firma
                    String tipo = r.delicada()
                            ? Component.translatable("jei.celestech.fundicion.delicada", r.fusion(),
                                    Math.round(r.fusion() * 1.5f)).getString()
                            : Component.translatable("jei.celestech.fundicion.robusta", r.fusion()).getString();
                    TextoFino.ajustado(g, font, tipo, 248, 52, 136, r.delicada() ? 0xFF9FE6F0 : 0xFFFFC24D, 1.2f);
                    // The signature line appears only for a signature other than NINGUNA, as a
                    // label followed by its name.
                    if (r.firma() != Firma.NINGUNA) {
                        TextoFino.ajustado(g, font, Component.translatable("jei.celestech.fundicion.firma").getString()
                                + r.firma().nombre().getString(), 248, 72, 136, 0xFFB77BFF, 1.2f);
                    }
                    // los astros que sirven de calor, con su ritmo óptimo
                    StringBuilder linea = new StringBuilder();
                    // Doubled y of the first heat line; each wrapped line moves down 13.
                    int yt = 96;
                    // Astro types that cannot serve as heat, or whose optimum comes back NaN, are
                    // skipped, so the line can end up empty.
                    for (TipoAstro a : TipoAstro.values()) {
                        if (!CalorAstro.sirve(a)) {
                            continue;
                        }
                        float d = ReglasFundicion.optima(r, a, 5);
                        if (Float.isNaN(d)) {
                            continue;
                        }
                        // The speed at that optimum is printed with Locale.ROOT, so it always has
                        // one decimal and a dot separator.
                        float v = ReglasFundicion.enOrbita(r, a, 5, d).velocidad();
                        String trozo = a.nombre().getString() + String.format(Locale.ROOT, " ×%.1f", v);
                        // A piece that would push the line past 340 doubled px at scale 1.15
                        // flushes the current line first. The non-empty check stops a single
                        // over-wide piece from producing a blank line.
                        if (font.width(linea + ", " + trozo) * 1.15f > 340 && linea.length() > 0) {
                            TextoFino.dibujar(g, font, linea.toString(), X_ENTRADAS + 10, yt, 0xFFC8CDD3, 1.15f);
                            linea.setLength(0);
                            yt += 13;
                        }
                        linea.append(linea.length() > 0 ? ", " : "").append(trozo);
                    }
                    // The last partial line is not flushed inside the loop, so it is drawn here.
                    if (linea.length() > 0) {
                        TextoFino.dibujar(g, font, linea.toString(), X_ENTRADAS + 10, yt, 0xFFC8CDD3, 1.15f);
                    }
                    PanelRecetaMaquina.pie(g, font, pieVista, fase, ANCHO);
                });
            }, (mx, my) -> PanelRecetaMaquina.tooltipComponentes(pieVista, mx, my)));
            int ox = panel.x, oy = panel.y;
            for (int k = 0; k < r.entradas().size(); k++) {
                // Same positions as the ranura frames in the canvas, plus the panel origin.
                out.add(ReiWidgets.slotItem(ox + X_ENTRADAS + 1 + k * 20, oy + Y_FILA + 1,
                        Arrays.asList(r.entradas().get(k).getItems()), true));
            }
            out.add(ReiWidgets.slotItem(ox + X_SALIDA + 1, oy + Y_FILA + 1, List.of(r.resultado()), false));
            Plano plano = maquina.plano();
            // Without a blueprint, the viewer frame stays empty.
            if (plano != null) {
                ReiWidgets.agregarVisor3D(out, ox + X_VISOR, oy + 22, ox + X_VISOR + 58, oy + 75,
                        plano, maquina.icono());
            }
            return out;
        }
    }
}
