/*
 * Shows each structure plan as a JEI recipe in a fixed 170×172 panel. The top band holds a slowly
 * rotating isometric preview of the plan. Below it are slots for the material cost at the plan's
 * minimum tier, the loader core as the building block, and two outputs: the assembled Ensamblador
 * and the plan's controller block. setRecipe places the slots and draw paints the preview, the
 * plan name and the arrow. Both use the same FRANJA offset so the painted arrow sits between the
 * slots.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.ensamblador.CosteEstructura;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Categoría JEI "Multibloques": cada receta es un plano; la entrada es el coste en
 *  materiales de la estructura y la salida, el Ensamblador montado y el controlador. */
public class CategoriaMultibloques implements IRecipeCategory<Plano> {

    /**
     * Recipe type under the celestech namespace with path multibloques; recipes given to JEI under
     * it must be Plano instances.
     */
    public static final RecipeType<Plano> TIPO = RecipeType.create("celestech", "multibloques", Plano.class);

    private static final int ANCHO = 170;
    private static final int ALTO = 172;
    /**
     * Vertical offset of the lower band. Cost rows start at FRANJA + 42 = 110, just under the
     * 106-pixel preview background painted in draw.
     */
    private static final int FRANJA = 68;
    /**
     * Cost stacks per row, each column 20 pixels wide.
     */
    private static final int POR_FILA = 5;

    private final IDrawable icono;

    public CategoriaMultibloques(IGuiHelper ayuda) {
        this.icono = ayuda.createDrawableItemLike(ModItems.HOLOTABLETA.get());
    }

    @Override public RecipeType<Plano> getRecipeType() { return TIPO; }
    @Override public Component getTitle() { return Component.translatable("jei.celestech.multibloques"); }
    @Override public int getWidth() { return ANCHO; }
    @Override public int getHeight() { return ALTO; }
    @Override public IDrawable getIcon() { return icono; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder layout, Plano plano, IFocusGroup focos) {
        // The cost and the Ensamblador output use the same tier, so the inputs shown match what
        // that item represents.
        int tier = plano.tierMinimo();
        List<ItemStack> coste = CosteEstructura.coste(plano, tier);
        for (int i = 0; i < coste.size(); i++) {
            // Example: i = 7 gives col 2, row 1, so the slot sits at x = 2 + 40 = 42, y = 110 + 20
            // = 130.
            int col = i % POR_FILA;
            int fila = i / POR_FILA;
            layout.addSlot(RecipeIngredientRole.INPUT, 2 + col * 20, FRANJA + 42 + fila * 20)
                    .addItemStack(coste.get(i));
        }
        // "Se construye con": el Núcleo Cargador es el constructor automático.
        layout.addSlot(RecipeIngredientRole.CATALYST, 112, FRANJA + 66)
                .addItemStack(new ItemStack(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get()));
        // Salida: el Ensamblador (montado como debe quedar) y el controlador.
        layout.addSlot(RecipeIngredientRole.OUTPUT, 152, FRANJA + 66)
                .addItemStack(EnsambladorItem.con(plano, tier));
        // The controller sits 22 pixels above the Ensamblador, in the same column at x 152.
        layout.addSlot(RecipeIngredientRole.OUTPUT, 152, FRANJA + 44)
                .addItemStack(new ItemStack(plano.controlador()));
    }

    @Override
    public void draw(Plano plano, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
        // Milliseconds wrapped at one million and turned into seconds (0 to under 1000).
        // Multiplied by 12 below, this turns the preview 12 degrees per second from a 200-degree
        // start, with a jump each time the wrap comes round.
        float t = Util.getMillis() % 1_000_000L / 1000f;
        // Dark background only over the top 106 pixels; the slot area below keeps JEI's default
        // look.
        g.fill(0, 0, ANCHO, 106, 0xFF0A0D12);
        // El mismo esqueleto isométrico que muestra el Cargador, girando despacio.
        VistaPlano.dibujar(g, plano, 1, 1, ANCHO - 1, 105,
                new VistaPlano.Estado(200 + t * 12, 26f, 1f,
                        -1, 0f, -1f, plano.tierMinimo()),
                Minecraft.getInstance().getTimer()
                        .getGameTimeDeltaPartialTick(false));
        // The name is drawn after the preview so it stays on top of it. The arrow at y = FRANJA +
        // 71 = 139 sits between the catalyst (x 112) and the Ensamblador output (x 152).
        Font font = Minecraft.getInstance().font;
        g.drawString(font, plano.nombre(), 3, 3, 0xFFFFD27A, false);
        g.drawString(font, "→", 140, FRANJA + 71, 0xFFFF9A3A, false);
    }
}
