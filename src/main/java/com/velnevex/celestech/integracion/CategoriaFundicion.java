/*
 * JEI recipe category for RecetaFundicion. setRecipe lays the inputs in one row at 20-pixel steps,
 * then the result. It adds a catalyst slot holding the smelting core, whose custom renderer draws
 * the 3D blueprint viewer. draw works at double resolution inside ChasisFino.enFino: frame, slot
 * outlines, viewer frame, and a tube placed after the last input. It then writes the fusion type,
 * the signature when there is one, and a wrapped list of orbit speeds for each celestial-body type
 * that has an optimum. getTooltip builds a footer Vista with the recipe's ticks and zero energy.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.fundicion.CalorAstro;
import com.velnevex.celestech.fundicion.Firma;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.fundicion.ReglasFundicion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModBloques;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.item.ItemStack;

/**
 * Categoría JEI de la fundición: entradas y producto en fila, el tipo de
 * fusión, la firma y la velocidad en órbita de cada astro que sirve.
 */
public class CategoriaFundicion implements IRecipeCategory<RecetaFundicion> {

    /**
     * Registered under the id celestech:fundicion.
     */
    public static final RecipeType<RecetaFundicion> TIPO =
            RecipeType.create("celestech", "fundicion", RecetaFundicion.class);

    private static final int Y_FILA = 24;     // entradas y salida
    private static final int X_ENTRADAS = 10; // ranuras de paso 20
    private static final int X_SALIDA = 100;
    private static final int X_VISOR = 200;   // borde izquierdo del visor
    private static final int ANCHO = 264;

    private final IDrawable icono;
    private final PanelRecetaMaquina.Maquina maquina;

    public CategoriaFundicion(IGuiHelper ayuda) {
        this.icono = Modelo3D.icono(ayuda, ModBloques.NUCLEO_FUNDICION.get());
        // La máquina mostrada es el núcleo de fundición, con animación genérica.
        this.maquina = new PanelRecetaMaquina.Maquina(ModBloques.NUCLEO_FUNDICION.get(),
                0, PanelRecetaMaquina.Animacion.GENERICA, 0, 0);
    }

    @Override
    public RecipeType<RecetaFundicion> getRecipeType() {
        return TIPO;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.celestech.fundicion");
    }

    @Override
    public int getWidth() {
        return ANCHO;
    }

    @Override
    public int getHeight() {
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
    public void setRecipe(IRecipeLayoutBuilder layout, RecetaFundicion r, IFocusGroup focos) {
        // Input k sits at x = 11 + 20k; for example, the third input (k = 2) is at x = 51.
        for (int k = 0; k < r.entradas().size(); k++) {
            // Copias de los stacks del ingrediente.
            List<ItemStack> entradas = new ArrayList<>();
            // JEI receives copies, not the stacks returned by getItems.
            for (ItemStack s : r.entradas().get(k).getItems()) entradas.add(s.copy());
            layout.addSlot(RecipeIngredientRole.INPUT, X_ENTRADAS + 1 + k * 20, Y_FILA + 1)
                    .addItemStacks(entradas);
        }
        layout.addSlot(RecipeIngredientRole.OUTPUT, X_SALIDA + 1, Y_FILA + 1)
                .addItemStack(r.resultado());
        // El visor 3D se dibuja como renderizador del hueco catalizador,
        // desplazado respecto a la posición del hueco.
        Plano plano = maquina.plano();
        // The viewer rectangle relative to this slot is (200 − 221, 22 − 40) to (258 − 221, 75 −
        // 40), that is (−21, −18) to (37, 35).
        int sx = 221, sy = 40;
        // The catalyst stack is built directly from the core block rather than from
        // maquina.icono().
        IRecipeSlotBuilder hueco = layout.addSlot(RecipeIngredientRole.CATALYST, sx, sy)
                .addItemStack(new ItemStack(ModBloques.NUCLEO_FUNDICION.get()));
        if (plano != null) {
            hueco.setCustomRenderer(VanillaTypes.ITEM_STACK,
                    Modelo3D.visor(plano, X_VISOR - sx, 22 - sy, 258 - sx, 75 - sy));
        }
    }

    @Override
    public void draw(RecetaFundicion r, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        Font font = Minecraft.getInstance().font;
        float fase = PanelRecetaMaquina.fase(r.ticks());

        DibujoGui.vaciar(g);
        // Dentro del chasis fino las coordenadas van a doble resolución.
        ChasisFino.enFino(g, () -> {
            PanelRecetaMaquina.marco(g, ANCHO, 100);
            // Tier 0 is passed to the title, whereas the fabricator passes the recipe's tier.
            PanelRecetaMaquina.titulo(g, font, maquina, 0, ANCHO);
            // Fine coordinates: 520 × 156 is a 260 × 78 GUI-pixel area.
            ChasisFino.hueco(g, 8, 38, 520, 156);

            for (int k = 0; k < r.entradas().size(); k++) {
                // Same x formula as setRecipe, so each outline lies under its JEI slot.
                ChasisFino.ranura(g, X_ENTRADAS + 1 + k * 20, Y_FILA + 1);
            }
            ChasisFino.ranura(g, X_SALIDA + 1, Y_FILA + 1);

            // The doubled viewer rectangle (200, 22)–(258, 75) is the same area given to the
            // catalyst renderer.
            PanelRecetaMaquina.marcoVisor(g, X_VISOR * 2, 44, 516, 150);

            // El tubo sale tras la última entrada.
            int xTubo = X_ENTRADAS + r.entradas().size() * 20 + 4;
            // The tube's start depends on the input count. For example, two inputs give xTubo = 10
            // + 40 + 4 = 54, or 108 in fine pixels.
            PanelRecetaMaquina.tubo(g, xTubo * 2, 176, 52, fase);

            // Tipo de fusión arriba y, si la hay, la firma debajo.
            String tipo = r.delicada()
                    ? Component.translatable("jei.celestech.fundicion.delicada",
                            r.fusion(), Math.round(r.fusion() * 1.5f)).getString()
                    : Component.translatable("jei.celestech.fundicion.robusta",
                            r.fusion()).getString();
            // A delicate recipe shows the fusion value and 1.5 times it rounded (40 and 60, for
            // example) in cyan. A robust one shows only the fusion value, in amber.
            TextoFino.ajustado(g, font, tipo, 248, 52, 136,
                    r.delicada() ? 0xFF9FE6F0 : 0xFFFFC24D, 1.2f);
            // Recipes whose signature is NINGUNA get no second line. Otherwise the translated
            // label is joined directly to the signature's name.
            if (r.firma() != Firma.NINGUNA) {
                TextoFino.ajustado(g, font,
                        Component.translatable("jei.celestech.fundicion.firma").getString()
                                + r.firma().nombre().getString(),
                        248, 72, 136, 0xFFB77BFF, 1.2f);
            }
            // Velocidad en órbita por astro, en líneas que se cortan al llenarse.
            StringBuilder linea = new StringBuilder();
            // The speed list starts at fine y 96 and moves down 13 for each wrapped line.
            int y = 96;
            for (TipoAstro a : TipoAstro.values()) {
                // Skips body types that CalorAstro.sirve rejects and those for which optima
                // returns NaN, meaning no optimum is available.
                if (!CalorAstro.sirve(a)) continue;
                float d = ReglasFundicion.optima(r, a, 5);
                if (Float.isNaN(d)) continue;
                // The speed is evaluated at the optimum d just found for this body type.
                float v = ReglasFundicion.enOrbita(r, a, 5, d).velocidad();
                // Locale.ROOT always gives a dot as the decimal separator; for example, 1.5 is
                // written as " ×1.5".
                String trozo = a.nombre().getString() + String.format(Locale.ROOT, " ×%.1f", v);
                // Wraps once the scaled width of the line plus the new piece exceeds 340. The
                // check that the line is non-empty stops an empty line from being flushed, so an
                // over-long first piece still starts its own line.
                if (font.width(linea + ", " + trozo) * 1.15f > X_ENTRADAS + 330 && linea.length() > 0) {
                    TextoFino.dibujar(g, font, linea.toString(), 20, y, 0xFFC8CDD3, 1.15f);
                    linea.setLength(0);
                    y += 13;
                }
                linea.append(linea.length() > 0 ? ", " : "").append(trozo);
            }
            // Flushes the last partial line. If no body type qualifies, nothing is drawn.
            if (linea.length() > 0) {
                TextoFino.dibujar(g, font, linea.toString(), 20, y, 0xFFC8CDD3, 1.15f);
            }

            // The footer shows the ticks with energy 0, the same values getTooltip uses.
            PanelRecetaMaquina.pie(g, font, new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(),
                    List.of(), r.ticks(), 0, null), fase, ANCHO);
        });
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, RecetaFundicion r, IRecipeSlotsView slots,
                           double mx, double my) {
        PanelRecetaJei.tooltip(tooltip,
                new PanelRecetaMaquina.Vista(List.of(), List.of(), List.of(), List.of(), List.of(), r.ticks(), 0, null), mx, my);
    }
}
