package com.velnevex.celestech.integracion;

import com.velnevex.celestech.guia.Plano;

import java.util.List;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/** Vistas JEI de las máquinas dibujadas con el holograma de su Plano. */
final class Modelo3D {

    /**
     * Static holder only.
     */
    private Modelo3D() {}

    @Nullable
    static Plano planoDe(ItemLike bloque) {
        return ModeloMaquina.planoDe(bloque);
    }

    /** El holograma del plano en el recuadro dado. */
    static void dibujar(GuiGraphics g, Plano plano, int x0, int y0, int x1, int y1, float zoom) {
        ModeloMaquina.dibujar(g, plano, x0, y0, x1, y1, zoom);
    }

    /** Ícono de categoría = la MISMA representación que el panel, a 16px. */
    static IDrawable icono(IGuiHelper ayuda, ItemLike bloque) {
        Plano plano = planoDe(bloque);
        // A block without a plan gets the plain item icon.
        if (plano == null) return ayuda.createDrawableItemLike(bloque);
        return new IDrawable() {
            // A fixed 16 × 16 size to fit JEI's category icon slot.
            public int getWidth() { return 16; }
            public int getHeight() { return 16; }
            public void draw(GuiGraphics g, int x, int y) { dibujar(g, plano, x, y, x + 16, y + 16, 1.2f); }
        };
    }

    /** Renderizador de ítem que dibuja el holograma del plano en el recuadro dado, con el
     *  tooltip normal del ítem. */
    static IIngredientRenderer<ItemStack> visor(Plano plano, int x0, int y0, int x1, int y1) {
        return new IIngredientRenderer<>() {
            @Override
            public void render(GuiGraphics g, ItemStack stack) {
                // The fixed box ignores where JEI asks it to render; it always draws at the
                // coordinates given on creation.
                dibujar(g, plano, x0, y0, x1, y1, 1.25f);
            }

            @Override
            public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
                // Null player: the tooltip is built without a player context.
                return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, flag);
            }
        };
    }
}
