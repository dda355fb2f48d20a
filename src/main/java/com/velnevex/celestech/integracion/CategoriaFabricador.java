/*
 * JEI recipe category for RecetaFabricador. setRecipe places up to nine inputs on a 3x3 grid and
 * the output slot. It also adds a catalyst slot showing the fabricator core, whose custom renderer
 * draws the 3D blueprint viewer in a rectangle given relative to that slot. draw paints inside
 * ChasisFino.enFino at double resolution: the frame, title, slot outlines, tubes, up to five
 * recipe steps and the footer. The GUI-pixel constants are shared by setRecipe and draw so that
 * outlines sit under the real slots. getTooltip builds the same footer Vista that draw uses.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModBloques;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Categoría JEI del fabricador: rejilla de entradas a la izquierda, visor 3D
 * del núcleo en medio, la salida a la derecha y la lista de pasos de la receta.
 */
public class CategoriaFabricador implements IRecipeCategory<RecetaFabricador> {

    /**
     * Registered under the id celestech:fabricador.
     */
    public static final RecipeType<RecetaFabricador> TIPO =
            RecipeType.create("celestech", "fabricador", RecetaFabricador.class);

    private static final int X_REJILLA = 10, Y_REJILLA = 21; // 3x3 de ranuras
    private static final int X_VISOR = 92, X_VISOR1 = 172, Y_VISOR0 = 22, Y_VISOR1 = 75;
    private static final int X_SALIDA = 202, Y_SALIDA = 40;
    private static final int X_PASOS = 228;
    private static final int ANCHO = 280;

    private final IDrawable icono;
    private final PanelRecetaMaquina.Maquina maquina;

    public CategoriaFabricador(IGuiHelper ayuda) {
        this.icono = Modelo3D.icono(ayuda, ModBloques.NUCLEO_FABRICADOR.get());
        // La máquina mostrada es el núcleo del fabricador, con animación genérica.
        this.maquina = new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FABRICADOR.get(),
                1, PanelRecetaMaquina.Animacion.GENERICA, 0, 0);
    }

    @Override
    public RecipeType<RecetaFabricador> getRecipeType() {
        return TIPO;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.celestech.fabricador");
    }

    @Override
    public int getWidth() {
        return ANCHO;
    }

    @Override
    public int getHeight() {
        // The 100-pixel height is also passed to PanelRecetaMaquina.marco in draw, so the frame
        // matches the category area.
        return 100;
    }

    @Override
    public IDrawable getIcon() {
        return icono;
    }

    @Override
    public boolean needsRecipeBorder() {
        // El panel dibuja su propio marco.
        return false;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder layout, RecetaFabricador r, IFocusGroup focos) {
        // k walks the inputs row by row in threes. For example, k = 4 gives slot position (10 + 18
        // + 1, 21 + 18 + 1) = (29, 40).
        int k = 0;
        for (SizedIngredient e : r.entradas()) {
            // Every alternative of the SizedIngredient is added, so JEI shows all the items that
            // satisfy it.
            layout.addSlot(RecipeIngredientRole.INPUT, X_REJILLA + (k % 3) * 18 + 1, Y_REJILLA + (k / 3) * 18 + 1)
                    .addItemStacks(Arrays.asList(e.getItems()));
            k++;
        }
        layout.addSlot(RecipeIngredientRole.OUTPUT, X_SALIDA + 1, Y_SALIDA + 1)
                .addItemStack(r.salida());
        // El visor 3D se dibuja como renderizador del hueco catalizador,
        // desplazado respecto a la posición del hueco.
        Plano plano = maquina.plano();
        // The viewer rectangle is passed relative to this slot: (92 − 124, 22 − 40) to (172 − 124,
        // 75 − 40), that is (−32, −18) to (48, 35).
        int sx = 124, sy = 40;
        IRecipeSlotBuilder hueco = layout.addSlot(RecipeIngredientRole.CATALYST, sx, sy)
                .addItemStack(maquina.icono());
        // With no blueprint, the slot just shows the machine icon and no 3D view is drawn.
        if (plano != null) {
            hueco.setCustomRenderer(VanillaTypes.ITEM_STACK,
                    Modelo3D.visor(plano, X_VISOR - sx, Y_VISOR0 - sy, X_VISOR1 - sx, Y_VISOR1 - sy));
        }
    }

    @Override
    public void draw(RecetaFabricador r, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        Font font = Minecraft.getInstance().font;
        // A single animation phase, derived from the recipe's duration, drives both tubes and the
        // footer.
        float fase = PanelRecetaMaquina.fase(r.ticks());

        DibujoGui.vaciar(g);
        // Dentro del chasis fino las coordenadas van a doble resolución.
        ChasisFino.enFino(g, () -> {
            PanelRecetaMaquina.marco(g, ANCHO, 100);
            PanelRecetaMaquina.titulo(g, font, maquina, r.tier(), ANCHO);
            // These are already fine coordinates: 552 × 156 is a 276 × 78 GUI-pixel area.
            ChasisFino.hueco(g, 8, 38, 552, 156);

            // Las ranuras que la receta usa llevan contorno; las demás, un panel liso.
            for (int k = 0; k < 9; k++) {
                // Used slots get an outline at GUI coordinates, the same as in setRecipe. Unused
                // slots get a panel in fine coordinates spanning 2x − 2 to 2x + 34, a 36-pixel (18
                // GUI-pixel) square. For example, k = 8 gives x = 47, so the panel spans 92 to
                // 128.
                if (k < r.entradas().size()) {
                    ChasisFino.ranura(g, X_REJILLA + (k % 3) * 18 + 1, Y_REJILLA + (k / 3) * 18 + 1);
                } else {
                    ChasisFino.panel(g, (X_REJILLA + (k % 3) * 18 + 1) * 2 - 2, (Y_REJILLA + (k / 3) * 18 + 1) * 2 - 2,
                            (X_REJILLA + (k % 3) * 18 + 1) * 2 + 34, (Y_REJILLA + (k / 3) * 18 + 1) * 2 + 34);
                }
            }
            ChasisFino.ranura(g, X_SALIDA + 1, Y_SALIDA + 1);
            // The viewer frame is the doubled constant rectangle (184, 44)–(344, 150), the same
            // area the catalyst renderer draws in.
            PanelRecetaMaquina.marcoVisor(g, X_VISOR * 2, Y_VISOR0 * 2, X_VISOR1 * 2, Y_VISOR1 * 2);
            // Tubos de entrada y de salida del visor.
            PanelRecetaMaquina.tubo(g, 132, 160, 90, fase);
            // The second tube spans fine x 356–380, between the viewer's right edge at 344 and the
            // output slot at 2 · 203 = 406.
            PanelRecetaMaquina.tubo(g, 356, 380, 90, fase);

            // Lista de pasos, sin los de coger y unir; como mucho cinco.
            TextoFino.ajustado(g, font, Component.translatable("jei.celestech.fabricador.pasos_titulo").getString(),
                    X_PASOS * 2, 44, ((ANCHO - X_PASOS) - 8) * 2, 0xFF8A919B, 1.25f);
            // COGER and UNIR are filtered out before the cap of five is applied, so the displayed
            // numbering counts only the remaining steps.
            List<PasoFabricador> pasos = r.secuencia(false).stream()
                    .filter(p -> p != PasoFabricador.COGER && p != PasoFabricador.UNIR)
                    .collect(Collectors.toList());
            // Lines start at fine y 62 and advance 15 each. Each gets a 1-based number and wraps
            // to ((280 − 228) − 8) · 2 = 88 fine pixels.
            for (int i = 0; i < pasos.size() && i < 5; i++) {
                TextoFino.ajustado(g, font, (i + 1) + "  " + pasos.get(i).texto().getString(),
                        X_PASOS * 2, 62 + i * 15, ((ANCHO - X_PASOS) - 8) * 2, 0xFFFFC24D, 1.3f);
            }

            // The footer gets only the recipe's ticks and energy; all five lists are empty.
            PanelRecetaMaquina.pie(g, font, new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(),
                    List.of(), r.ticks(), r.energia(), null), fase, ANCHO);
        });
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, RecetaFabricador r, IRecipeSlotsView slots,
                           double mx, double my) {
        // Uses the same values as the footer in draw, so the tooltip describes the same time and
        // energy.
        PanelRecetaJei.tooltip(tooltip,
                new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(), List.of(), r.ticks(), r.energia(), null), mx, my);
    }
}
