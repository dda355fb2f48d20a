/*
 * Builds the EMI recipe entries for the mod's machines, the fundición core, the fabricador core
 * and the multiblock plans. The conversion helpers turn the item and fluid alternatives held in a
 * PanelRecetaMaquina.Vista, or in a recipe's SizedIngredients, into EMI ingredients and stacks.
 * Each recipe class fills inputs, outputs and catalysts in its constructor so EMI can index it.
 * Its addWidgets first adds one canvas drawable covering the whole recipe area, then adds slots
 * over it at the same coordinates the canvas uses for its slot frames, so layout numbers in the
 * two places must change together. The static MAQUINA descriptors are shared by every instance of
 * their class.
 */
package com.velnevex.celestech.integracion.emi;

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
import com.velnevex.celestech.integracion.ModeloMaquina;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;
import com.velnevex.celestech.registro.ModBloques;

import dev.emi.emi.api.neoforge.NeoForgeEmiStack;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Recetas EMI sobre los datos de {@link PanelRecetaMaquina}, repartidas por
 * categoría para poder leerlas.
 */
final class RecetasEmi {

    /**
     * Only static helpers and nested recipe classes live here, so it is never instantiated.
     */
    private RecetasEmi() {
    }

    // --- conversiones ---

    /** Todas las alternativas de una ranura como un único ingrediente. */
    static EmiIngredient items(List<ItemStack> alternativas) {
        // Each ItemStack becomes its own EmiStack, and the list is wrapped as one EmiIngredient,
        // so a slot accepts any of the given stacks.
        return EmiIngredient.of(alternativas.stream().map(EmiStack::of).toList());
    }

    /**
     * Expands the vanilla Ingredient into its matching stacks and reuses the same list conversion.
     */
    static EmiIngredient ingrediente(Ingredient i) {
        return items(Arrays.asList(i.getItems()));
    }

    static EmiIngredient ingrediente(SizedIngredient i) {
        return items(Arrays.asList(i.getItems()));
    }

    /**
     * copyWithAmount builds a new stack, so the caller's FluidStack keeps its amount; an amount of
     * 0 is shown as 1, while 250 stays 250.
     */
    static EmiIngredient fluidos(List<FluidStack> alternativas) {
        // cantidad mínima de 1 mB
        return EmiIngredient.of(alternativas.stream()
                .map(f -> NeoForgeEmiStack.of(f.copyWithAmount(Math.max(1, f.getAmount()))))
                .toList());
    }

    /** Toda la misma conversión, para cualquier vista de {@link PanelRecetaMaquina}. */
    static List<EmiIngredient> entradasDe(PanelRecetaMaquina.Vista v) {
        // One EmiIngredient per slot, item slots first and fluid slots after, the same order in
        // which Panel.addWidgets places hoppers and tanks.
        List<EmiIngredient> l = new ArrayList<>();
        for (var e : v.entradasItem()) l.add(items(e));
        for (var f : v.entradasFluido()) l.add(fluidos(f));
        return l;
    }

    /**
     * Unlike entradasDe, each stack is one separate output rather than a set of alternatives, and
     * fluid outputs are not raised to a minimum amount here.
     */
    static List<EmiStack> salidasDe(PanelRecetaMaquina.Vista v) {
        List<EmiStack> l = new ArrayList<>();
        for (ItemStack s : v.salidasItem()) l.add(EmiStack.of(s));
        for (FluidStack f : v.salidasFluido()) l.add(NeoForgeEmiStack.of(f));
        return l;
    }

    /** Convierte las líneas de texto en componentes de tooltip de cliente. */
    static List<ClientTooltipComponent> tooltip(List<Component> lineas) {
        // One tooltip component per text line; getVisualOrderText gives the character sequence
        // that ClientTooltipComponent.create accepts.
        return lineas.stream().map(c -> ClientTooltipComponent.create(c.getVisualOrderText())).toList();
    }

    // --- helpers de las categorías ---

    /** Ranura sin fondo, desplazada un px arriba a la izquierda. */
    static SlotWidget hueco(WidgetHolder w, EmiIngredient ing, int x, int y) {
        // EMI slots are 18 px with the stack drawn 1 px in, so shifting by one puts the 16 px item
        // exactly at (x, y), where the canvas already paints the frame; the slot's own background
        // is turned off for that reason.
        return w.addSlot(ing, x - 1, y - 1).drawBack(false);
    }

    /** Tanque de fluido sin fondo, con su cristal pintado encima. */
    static SlotWidget deposito(WidgetHolder w, List<FluidStack> alternativas, int x, int capacidad) {
        // Only the first alternative sets the gauge level, so the list must not be empty; get(0)
        // throws otherwise.
        int cantidad = Math.max(1, alternativas.get(0).getAmount());
        // The tank is 18×46 at y 21, i.e. one pixel up and left of the 16×44 interior at (x, 22)
        // that the glass drawable covers; its capacity comes from capacidadDibujo, so the fill
        // shows the amount against that value.
        SlotWidget tanque = w.addTank(fluidos(alternativas), x - 1, 21, 18, 46,
                        PanelRecetaMaquina.capacidadDibujo(cantidad, capacidad))
                .drawBack(false);
        // cristal por delante del fluido
        w.addDrawable(x, 22, 16, 44, (g, mx, my, d) -> {
            g.pose().pushPose();
            // Moving 220 along z puts the glass in front of the fluid already rendered by the
            // tank; the push/pop pair keeps the shift from leaking into later widgets.
            g.pose().translate(0, 0, 220);
            PanelRecetaMaquina.dibujarCristal(g, 0, 0);
            g.pose().popPose();
        });
        // Only the first alternative's temperature is consulted, and the line is added only when
        // temperatura returns one.
        Component frio = PanelRecetaMaquina.temperatura(alternativas.get(0));
        if (frio != null) tanque.appendTooltip(frio);
        return tanque;
    }

    /**
     * El núcleo en su sitio como catalizador: con plano y visor pinta el modelo
     * de la máquina; si no, su icono grande animado.
     */
    static void maquinaCentro(WidgetHolder w, PanelRecetaMaquina.Maquina m, int x, int y, int ticks,
                              int @Nullable [] visor) {
        // Read once here so the anonymous slot below captures fixed values instead of calling the
        // record on every frame.
        Plano plano = m.plano();
        EmiStack icono = EmiStack.of(m.icono());
        // A real SlotWidget is kept so hover, tooltip and catalyst behaviour stay, while drawStack
        // replaces only how the stack is painted.
        w.add(new SlotWidget(icono, x - 1, y - 1) {
            @Override
            public void drawStack(GuiGraphics g, int mx, int my, float delta) {
                // Both the plan and the view box are needed for the 3D model; visor holds left,
                // top, right and bottom, as the callers build it, and the model is drawn at 1.25
                // scale.
                if (plano != null && visor != null) {
                    ModeloMaquina.dibujar(g, plano, visor[0], visor[1], visor[2], visor[3], 1.25F);
                } else {
                    // Uses the unshifted x, y of the method, not the slot's x - 1, y - 1.
                    PanelRecetaMaquina.dibujarIconoGrande(g, m.icono(), x, y);
                    PanelRecetaMaquina.dibujarAnimacion(g, m.animacion(), ticks, x, y);
                }
            }
        }.drawBack(false).catalyst(true));
    }

    /**
     * Lienzo a medida del tamaño indicado, con tooltip opcional que depende de
     * la posición del ratón.
     */
    static void lienzo(WidgetHolder w, int ancho, int alto, Dibujo dibujo,
                       @Nullable BiFunction<Integer, Integer, List<Component>> tooltip) {
        // The canvas ignores mouse position and partial tick; all painting goes through the Dibujo
        // callback.
        w.addDrawable(0, 0, ancho, alto, (g, mx, my, d) -> dibujo.dibujar(g));
        if (tooltip != null) {
            // The tooltip area starts at 0, 0 and covers the canvas, so whatever lines the
            // callback returns for the mouse position are converted and shown.
            w.addTooltip((mx, my) -> RecetasEmi.tooltip(tooltip.apply(mx, my)), 0, 0, ancho, alto);
        }
    }

    /**
     * Single-method callback so canvas code only receives the GuiGraphics.
     */
    @FunctionalInterface
    interface Dibujo {
        void dibujar(GuiGraphics g);
    }

    // =========================================================================
    //  Paneles de máquina
    // =========================================================================

    static final class Panel extends BasicEmiRecipe {

        /**
         * The view supplies both the drawn panel and the slot contents, so slots and canvas always
         * describe the same recipe.
         */
        private final PanelRecetaMaquina.Vista v;
        private final PanelRecetaMaquina.Maquina maquina;
        /**
         * May be null; getBackingRecipe then reports no data recipe behind this entry.
         */
        @Nullable
        private final RecipeHolder<?> receta;

        Panel(EmiRecipeCategory categoria, ResourceLocation id, PanelRecetaMaquina.Vista v,
              PanelRecetaMaquina.Maquina maquina, @Nullable RecipeHolder<?> receta) {
            // The fixed 224×100 size must match the canvas size passed to lienzo in addWidgets.
            super(categoria, id, 224, 100);
            this.v = v;
            this.maquina = maquina;
            this.receta = receta;
            this.inputs.addAll(entradasDe(v));
            this.outputs.addAll(salidasDe(v));
            // The machine's icon is registered as catalyst, matching the catalyst slot drawn by
            // maquinaCentro.
            this.catalysts.add(EmiStack.of(maquina.icono()));
        }

        @Nullable
        @Override
        public RecipeHolder<?> getBackingRecipe() {
            return receta;
        }

        @Override
        public void addWidgets(WidgetHolder w) {
            lienzo(w, 224, 100,
                    g -> PanelRecetaMaquina.dibujar(g, v, maquina),
                    (mx, my) -> PanelRecetaMaquina.tooltipComponentes(v, mx, my));

            // Item count ni drives both the vertical layout via itemY and where tanks start via
            // tanqueX, so tanks sit after the item columns.
            int ni = v.entradasItem().size();
            int nf = v.entradasFluido().size();
            for (int i = 0; i < ni; i++) {
                hueco(w, items(v.entradasItem().get(i)),
                        PanelRecetaMaquina.itemX(7, i), PanelRecetaMaquina.itemY(ni, i));
            }
            for (int k = 0; k < nf; k++) {
                deposito(w, v.entradasFluido().get(k), PanelRecetaMaquina.tanqueX(7, ni, k),
                        maquina.capacidadEntrada());
            }

            // xSalidas gives the left edge of the output block; outputs reuse the same
            // itemX/itemY/tanqueX layout from that base.
            int xs = PanelRecetaMaquina.xSalidas(v);
            int no = v.salidasItem().size();
            int nfo = v.salidasFluido().size();
            for (int i = 0; i < no; i++) {
                int sx = PanelRecetaMaquina.itemX(xs, i);
                int sy = PanelRecetaMaquina.itemY(no, i);
                // alternativasDeCelda expands one output cell into its alternatives; recipeContext
                // marks the slot as a result of this recipe.
                hueco(w, items(PanelRecetaMaquina.alternativasDeCelda(v.salidasItem().get(i))), sx, sy)
                        .recipeContext(this);
                // insignia de porcentaje en las salidas con probabilidad
                float p = i < v.probabilidades().size() ? v.probabilidades().get(i) : 1F;
                // Probabilities may be fewer than outputs; missing ones count as 1 and get no
                // badge. Example: 0.25 gives "25%", 0.004 rounds to "0%".
                if (p < 1F) {
                    String texto = Math.round(p * 100F) + "%";
                    // The badge drawable covers the 16×16 item area, so it draws with a local
                    // origin of 0, 0.
                    w.addDrawable(sx, sy, 16, 16, (g, mx, my, d) -> PanelRecetaMaquina.dibujarInsignia(g, texto, 0, 0));
                }
            }
            for (int k = 0; k < nfo; k++) {
                // Each fluid output is wrapped as a one-item list so deposito can read get(0) and
                // use the output capacity.
                deposito(w, List.of(v.salidasFluido().get(k)),
                                PanelRecetaMaquina.tanqueX(xs, no, k), maquina.capacidadSalida())
                        .recipeContext(this);
            }

            // huecoMaquina returns the machine icon position as {x, y}; a view box is passed only
            // when the machine has a plan.
            int[] h = PanelRecetaMaquina.huecoMaquina(v, maquina);
            maquinaCentro(w, maquina, h[0], h[1], v.ticks(),
                    maquina.plano() != null ? PanelRecetaMaquina.visor(v) : null);
        }
    }

    // =========================================================================
    //  Núcleo de fundición
    // =========================================================================

    static final class Fundicion extends BasicEmiRecipe {

        /**
         * Layout in widget pixels; the calls inside ChasisFino.enFino use twice these values, e.g.
         * the view box {200, 22, 258, 75} is framed at 400, 44, 516, 150.
         */
        static final int Y_FILA = 24;
        static final int X_ENTRADAS = 10;
        static final int X_SALIDA = 100;
        static final int X_VISOR = 200;
        static final int ANCHO = 264;

        /**
         * Shared by all Fundicion entries and built when the class is first used, which calls
         * get() on the registered block at that moment.
         */
        private static final PanelRecetaMaquina.Maquina MAQUINA =
                new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FUNDICION.get(), 0,
                        PanelRecetaMaquina.Animacion.GENERICA, 0, 0);

        private final RecetaFundicion r;
        private final RecipeHolder<RecetaFundicion> holder;

        Fundicion(EmiRecipeCategory categoria, RecipeHolder<RecetaFundicion> holder) {
            // The EMI id is the data recipe's id, and getBackingRecipe returns the same holder.
            super(categoria, holder.id(), ANCHO, 100);
            this.holder = holder;
            this.r = holder.value();
            for (SizedIngredient e : r.entradas()) inputs.add(ingrediente(e));
            outputs.add(EmiStack.of(r.resultado()));
            catalysts.add(EmiStack.of(MAQUINA.icono()));
        }

        @Override
        public RecipeHolder<?> getBackingRecipe() {
            return holder;
        }

        @Override
        public void addWidgets(WidgetHolder w) {
            // A view with no slots, carrying only the time and zero energy, so pie and
            // tooltipComponentes can paint and explain the footer; both canvas and tooltip lambdas
            // share it.
            var pieVista = new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(), List.of(),
                    r.ticks(), 0, null);
            // Panel con visor en miniatura y la velocidad óptima en cada astro.
            lienzo(w, ANCHO, 100, g -> {
                Font font = Minecraft.getInstance().font;
                // Computed on each frame from the recipe time to animate the tube and footer.
                float fase = PanelRecetaMaquina.fase(r.ticks());
                DibujoGui.vaciar(g);
                ChasisFino.enFino(g, () -> {
                    PanelRecetaMaquina.marco(g, ANCHO, 100);
                    PanelRecetaMaquina.titulo(g, font, MAQUINA, 0, ANCHO);

                    // Values are in doubled units: 8, 38, 520, 156 cover 4, 19 to 260, 78 on
                    // screen.
                    ChasisFino.hueco(g, Y_FILA - 16, 38, 200 + 320, 96 + 60);
                    // Frame positions use X_ENTRADAS + k·20 + 1, the same formula as the input
                    // slots further down; k = 2 gives 51.
                    for (int k = 0; k < r.entradas().size(); k++)
                        ChasisFino.ranura(g, X_ENTRADAS + k * 20 + 1, Y_FILA + 1);
                    ChasisFino.ranura(g, X_SALIDA + 1, Y_FILA + 1);

                    PanelRecetaMaquina.marcoVisor(g, X_VISOR + 200, 44, 516, 150);
                    // El tubo nace tras la última entrada real.
                    int xTubo = X_ENTRADAS + r.entradas().size() * 20 + 4;
                    // Example: two inputs give xTubo 10 + 40 + 4 = 54, passed as 108 in doubled
                    // units.
                    PanelRecetaMaquina.tubo(g, xTubo * 2, 176, 52, fase);

                    // Delicate recipes show the fusion value and 1.5 times it rounded, e.g. 333
                    // and 500 (499.5 rounds up).
                    String tipo = r.delicada()
                            ? Component.translatable("jei.celestech.fundicion.delicada", r.fusion(),
                            Math.round(r.fusion() * 1.5F)).getString()
                            : Component.translatable("jei.celestech.fundicion.robusta", r.fusion()).getString();
                    TextoFino.ajustado(g, font, tipo, X_VISOR + 48, 52, 136,
                            r.delicada() ? 0xFF9FE6F0 : 0xFFFFC24D, 1.2F);
                    // The signature line appears only when the recipe has one.
                    if (r.firma() != Firma.NINGUNA) {
                        TextoFino.ajustado(g, font,
                                Component.translatable("jei.celestech.fundicion.firma").getString()
                                        + r.firma().nombre().getString(),
                                X_VISOR + 48, 72, 136, 0xFFB77BFF, 1.2F);
                    }

                    // Builds a comma-separated list of "astro ×speed" pieces and wraps it into
                    // rows drawn 13 units apart starting at 96.
                    StringBuilder linea = new StringBuilder();
                    int y = 96;
                    for (TipoAstro a : TipoAstro.values()) {
                        // Astros that CalorAstro rejects, or whose optima result is NaN, are left
                        // out of the list entirely.
                        if (!CalorAstro.sirve(a)) continue;
                        float d = ReglasFundicion.optima(r, a, 5);
                        if (Float.isNaN(d)) continue;
                        // enOrbita must get the same 5 and the value optima returned, so the speed
                        // shown is the one at that optimum.
                        float vel = ReglasFundicion
                                .enOrbita(r, a, 5, d).velocidad();
                        String trozo = a.nombre().getString() + String.format(Locale.ROOT, " ×%.1f", vel);
                        // The width is scaled by 1.15, the text scale used when drawing, and
                        // compared with 340 doubled units; the length check means a lone over-wide
                        // piece still gets its own row.
                        if (font.width(linea + ", " + trozo) * 1.15F > 340F && linea.length() > 0) {
                            TextoFino.dibujar(g, font, linea.toString(), 20, y, 0xFFC8CDD3, 1.15F);
                            linea.setLength(0);
                            y += 13;
                        }
                        linea.append(linea.length() > 0 ? ", " : "").append(trozo);
                    }
                    // Flushes the last partial row, which the loop never draws itself.
                    if (linea.length() > 0) TextoFino.dibujar(g, font, linea.toString(), 20, y, 0xFFC8CDD3, 1.15F);

                    PanelRecetaMaquina.pie(g, font, pieVista, fase, ANCHO);
                });
            }, (mx, my) -> PanelRecetaMaquina.tooltipComponentes(pieVista, mx, my));

            for (int k = 0; k < r.entradas().size(); k++)
                hueco(w, ingrediente(r.entradas().get(k)), X_ENTRADAS + k * 20 + 1, Y_FILA + 1);
            hueco(w, EmiStack.of(r.resultado()), X_SALIDA + 1, Y_FILA + 1).recipeContext(this);

            // Centre of the box is ((200+258)/2, (22+75)/2) = (229, 48), so the 16 px icon goes at
            // (221, 40).
            int[] visor = {X_VISOR, 22, 258, 75};
            maquinaCentro(w, MAQUINA, (visor[0] + visor[2]) / 2 - 8, (visor[1] + visor[3]) / 2 - 8,
                    r.ticks(), visor);
        }
    }

    // =========================================================================
    //  Núcleo fabricador
    // =========================================================================

    static final class Fabricador extends BasicEmiRecipe {

        /**
         * Grid cells are 18 px apart, three per row; X_PASOS works out to 228.
         */
        static final int X_REJILLA = 10, Y_REJILLA = 21;
        static final int X_VISOR = 92, X_VISOR1 = 172, Y_VISOR0 = 22, Y_VISOR1 = 75;
        static final int X_SALIDA = 202, Y_SALIDA = 40;
        static final int X_PASOS = X_VISOR1 + 56;
        static final int ANCHO = 280;

        /**
         * Shared by all Fabricador entries, built once when the class is first used.
         */
        private static final PanelRecetaMaquina.Maquina MAQUINA =
                new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FABRICADOR.get(), 1,
                        PanelRecetaMaquina.Animacion.GENERICA, 0, 0);

        private final RecetaFabricador r;
        private final RecipeHolder<RecetaFabricador> holder;

        Fabricador(EmiRecipeCategory categoria, RecipeHolder<RecetaFabricador> holder) {
            super(categoria, holder.id(), ANCHO, 100);
            this.holder = holder;
            this.r = holder.value();
            for (SizedIngredient e : r.entradas()) inputs.add(ingrediente(e));
            outputs.add(EmiStack.of(r.salida()));
            catalysts.add(EmiStack.of(MAQUINA.icono()));
        }

        @Override
        public RecipeHolder<?> getBackingRecipe() {
            return holder;
        }

        @Override
        public void addWidgets(WidgetHolder w) {
            // Footer-only view carrying time and energy, shared by canvas and tooltip.
            var pieVista = new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(), List.of(),
                    r.ticks(), r.energia(), null);
            lienzo(w, ANCHO, 100, g -> {
                Font font = Minecraft.getInstance().font;
                float fase = PanelRecetaMaquina.fase(r.ticks());
                DibujoGui.vaciar(g);
                ChasisFino.enFino(g, () -> {
                    PanelRecetaMaquina.marco(g, ANCHO, 100);
                    PanelRecetaMaquina.titulo(g, font, MAQUINA, r.tier(), ANCHO);

                    ChasisFino.hueco(g, 8, 38, 552, 156);
                    // Always paints nine cells: used ones get a slot frame, the rest a filled
                    // panel of 36 doubled units (18 px). Example k = 4: column 1, row 1, so rx 29,
                    // ry 40.
                    for (int k = 0; k < 9; k++) {
                        int rx = X_REJILLA + k % 3 * 18 + 1;
                        int ry = Y_REJILLA + k / 3 * 18 + 1;
                        if (k < r.entradas().size()) ChasisFino.ranura(g, rx, ry);
                        else ChasisFino.panel(g, rx * 2 - 2, ry * 2 - 2, rx * 2 + 34, ry * 2 + 34);
                    }
                    ChasisFino.ranura(g, X_SALIDA + 1, Y_SALIDA + 1);

                    // Doubled units: 184, 44, 344, 150 equal the view box 92, 22, 172, 75.
                    PanelRecetaMaquina.marcoVisor(g, X_VISOR * 2, Y_VISOR0 + 22, 344, Y_VISOR1 + 75);
                    PanelRecetaMaquina.tubo(g, X_VISOR + 40, 160, 90, fase);
                    PanelRecetaMaquina.tubo(g, 356, 380, 90, fase);

                    TextoFino.ajustado(g, font, Component.translatable("jei.celestech.fabricador.pasos_titulo").getString(),
                            X_PASOS * 2, 44, 88, 0xFF8A919B, 1.25F);
                    // Se omiten los movimientos neutros (COGER y UNIR).
                    List<PasoFabricador> pasos =
                            r.secuencia(false).stream()
                                    .filter(p -> p != PasoFabricador.COGER
                                            && p != PasoFabricador.UNIR)
                                    .collect(Collectors.toList());
                    // Lists at most the first five remaining steps, numbered from 1, 15 doubled
                    // units apart from 62.
                    for (int i = 0; i < pasos.size() && i < 5; i++) {
                        TextoFino.ajustado(g, font, (i + 1) + "  " + pasos.get(i).texto().getString(),
                                X_PASOS * 2, 62 + i * 15, 88, 0xFFFFC24D, 1.3F);
                    }

                    PanelRecetaMaquina.pie(g, font, pieVista, fase, ANCHO);
                });
            }, (mx, my) -> PanelRecetaMaquina.tooltipComponentes(pieVista, mx, my));

            // Slots use the same k % 3 and k / 3 formula as the painted grid, so both stay
            // aligned.
            for (int k = 0; k < r.entradas().size(); k++)
                hueco(w, ingrediente(r.entradas().get(k)), X_REJILLA + k % 3 * 18 + 1, Y_REJILLA + k / 3 * 18 + 1);
            hueco(w, EmiStack.of(r.salida()), X_SALIDA + 1, Y_SALIDA + 1).recipeContext(this);

            // Centre is ((92+172)/2, (22+75)/2) = (132, 48), so the icon sits at (124, 40).
            int[] visor = {X_VISOR, Y_VISOR0, X_VISOR1, Y_VISOR1};
            maquinaCentro(w, MAQUINA, (visor[0] + visor[2]) / 2 - 8, (visor[1] + visor[3]) / 2 - 8,
                    r.ticks(), visor);
        }
    }

    // =========================================================================
    //  Plano multibloque
    // =========================================================================

    static final class Multibloque extends BasicEmiRecipe {

        /**
         * The preview band fills the top FRANJA + 38 = 106 px; the cost grid starts below it, five
         * slots per row.
         */
        static final int ANCHO = 170;
        static final int ALTO = 172;
        static final int FRANJA = 68;
        static final int POR_FILA = 5;

        private final Plano plano;
        private final int tier;
        private final List<ItemStack> coste;

        Multibloque(EmiRecipeCategory categoria, Plano plano) {
            // The id is built from the plan id; getBackingRecipe is not overridden, so no data
            // recipe is linked.
            super(categoria, ResourceLocation.fromNamespaceAndPath("celestech", "/multibloque/" + plano.id()),
                    ANCHO, ALTO);
            this.plano = plano;
            // Cost is computed once for the plan's minimum tier and reused for inputs, slots and
            // the assembler output.
            this.tier = plano.tierMinimo();
            this.coste = CosteEstructura.coste(plano, tier);

            for (ItemStack c : coste) inputs.add(EmiStack.of(c));
            outputs.add(EmiStack.of(EnsambladorItem.con(plano, tier)));
            outputs.add(EmiStack.of(new ItemStack(plano.controlador())));
            catalysts.add(EmiStack.of(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()));
        }

        /**
         * Keeps this entry out of EMI's recipe tree.
         */
        @Override
        public boolean supportsRecipeTree() {
            return false;
        }

        @Override
        public void addWidgets(WidgetHolder w) {
            w.addDrawable(0, 0, ANCHO, ALTO, (g, mx, my, d) -> {
                // Seconds since start, wrapped every 1000 s so the float stays precise; the first
                // Estado value grows 12 per second from 200 and jumps back at each wrap.
                float t = Util.getMillis() % 1_000_000L / 1000F;
                // The preview draws inside this dark band, from 1, 1 to ANCHO - 1, 105.
                g.fill(0, 0, ANCHO, FRANJA + 38, 0xFF0A0D12);
                VistaPlano.dibujar(g, plano, 1, 1, ANCHO - 1, FRANJA + 37,
                        new VistaPlano.Estado(200F + t * 12F, 26F, 1F, -1, 0F, -1F, tier),
                        Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
                var font = Minecraft.getInstance().font;
                g.drawString(font, plano.nombre(), 3, 3, 0xFFFFD27A, false);
                // The arrow at (140, 139) sits between the catalyst slot at x 111 and the outputs
                // at x 151.
                g.drawString(font, "→", 140, FRANJA + 71, 0xFFFF9A3A, false);
            });

            for (int i = 0; i < coste.size(); i++) {
                // Example i = 7: column 2, row 1, placed at x 41, y 109 + 20 = 129.
                w.addSlot(EmiStack.of(coste.get(i)), 1 + (i % POR_FILA) * 20, FRANJA + 41 + (i / POR_FILA) * 20);
            }
            // Marked as catalyst, matching the catalyst registered in the constructor.
            w.addSlot(EmiStack.of(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()), 111, 133).catalyst(true);
            // Both outputs are marked as results of this recipe.
            w.addSlot(EmiStack.of(EnsambladorItem.con(plano, tier)), 151, 133)
                    .recipeContext(this);
            w.addSlot(EmiStack.of(new ItemStack(plano.controlador())), 151, 111).recipeContext(this);
        }
    }
}
