/*
 * Builds a JEI recipe layout from a machine panel view, with positions and drawing coming from
 * PanelRecetaMaquina's static helpers. construir lays out item and fluid inputs from x 7, then
 * outputs from the x that xSalidas returns, then one catalyst slot for the machine. Fluid slots go
 * through fluido, and the small IDrawable and renderer helpers draw the badges, the tank glass,
 * the animation and the enlarged icon. tooltip adds the panel's hover lines to JEI's tooltip.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.guia.Plano;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.fluids.FluidStack;

/** Widgets nativos JEI para el layout del panel unificado ({@link PanelRecetaMaquina}). */
public final class PanelRecetaJei {
    private PanelRecetaJei() {}

    public static void construir(IRecipeLayoutBuilder layout,
                                 PanelRecetaMaquina.Vista vista, PanelRecetaMaquina.Maquina maquina) {
        int nEntradasItem = vista.entradasItem().size();
        int nEntradasFluido = vista.entradasFluido().size();
        for (int i = 0; i < nEntradasItem; i++) {
            layout.addSlot(RecipeIngredientRole.INPUT,
                    PanelRecetaMaquina.itemX(7, i),
                    PanelRecetaMaquina.itemY(nEntradasItem, i))
                    .addItemStacks(vista.entradasItem().get(i));
        }
        for (int i = 0; i < nEntradasFluido; i++) {
            fluido(layout, RecipeIngredientRole.INPUT,
                    PanelRecetaMaquina.tanqueX(7, nEntradasItem, i),
                    vista.entradasFluido().get(i), maquina.capacidadEntrada());
        }

        // Outputs begin at an x derived from the whole view, so the output column moves with the
        // input and catalyst sizes.
        int xSalidas = PanelRecetaMaquina.xSalidas(vista);
        int nSalidasItem = vista.salidasItem().size();
        int nSalidasFluido = vista.salidasFluido().size();
        for (int i = 0; i < nSalidasItem; i++) {
            IRecipeSlotBuilder slot = layout.addSlot(RecipeIngredientRole.OUTPUT,
                            PanelRecetaMaquina.itemX(xSalidas, i),
                            PanelRecetaMaquina.itemY(nSalidasItem, i))
                    .addItemStacks(PanelRecetaMaquina.alternativasDeCelda(vista.salidasItem().get(i)));
            // The probability list may be shorter than the item outputs, and a missing entry
            // counts as certain. Only a chance below 1 gets a badge, for example 0.25 becomes
            // "25%" through Math.round(25.0).
            float prob = i < vista.probabilidades().size() ? vista.probabilidades().get(i) : 1.0F;
            if (prob < 1.0F) {
                slot.setOverlay(insignia(Math.round(prob * 100.0F) + "%"), 0, 0);
            }
        }
        for (int i = 0; i < nSalidasFluido; i++) {
            // A single output fluid is wrapped in a one-element list because fluido takes a list
            // of alternatives.
            fluido(layout, RecipeIngredientRole.OUTPUT,
                    PanelRecetaMaquina.tanqueX(xSalidas, nSalidasItem, i),
                    List.of(vista.salidasFluido().get(i)), maquina.capacidadSalida());
        }

        // El catalizador es la propia máquina: icono grande con animación, o visor 3D si tiene plano.
        int[] hueco = PanelRecetaMaquina.huecoMaquina(vista, maquina);
        Plano plano = maquina.plano();
        // With no plano, the icon is drawn large and the animation overlay reads vista.ticks()
        // once, when the layout is built.
        if (plano == null) {
            layout.addSlot(RecipeIngredientRole.CATALYST, hueco[0], hueco[1])
                    .addItemStack(maquina.icono())
                    .setCustomRenderer(VanillaTypes.ITEM_STACK, GRANDE)
                    .setOverlay(animacion(maquina.animacion(), vista.ticks()), 0, 0);
        } else {
            int[] caja = PanelRecetaMaquina.visor(vista);
            // The viewer box is made relative to the slot origin because the renderer draws from
            // the slot corner. For example, hueco (100,20) and caja (90,10,150,60) give
            // (-10,-10,50,40).
            layout.addSlot(RecipeIngredientRole.CATALYST, hueco[0], hueco[1])
                    .addItemStack(maquina.icono())
                    .setCustomRenderer(VanillaTypes.ITEM_STACK, Modelo3D.visor(plano,
                            caja[0] - hueco[0], caja[1] - hueco[1],
                            caja[2] - hueco[0], caja[3] - hueco[1]));
        }
    }

    /** Añade al tooltip de JEI los componentes del panel bajo el cursor. */
    public static void tooltip(ITooltipBuilder tooltip, PanelRecetaMaquina.Vista vista, double mx, double my) {
        for (Component c : PanelRecetaMaquina.tooltipComponentes(vista, mx, my)) {
            tooltip.add(c);
        }
    }

    private static void fluido(IRecipeLayoutBuilder layout, RecipeIngredientRole rol, int x,
                               java.util.List<FluidStack> alternativas, int capacidad) {
        // The first alternative decides the drawn fill, clamped to at least 1 so capacidadDibujo
        // never gets zero. The list must not be empty, or get(0) throws.
        int cantidad = Math.max(1, alternativas.get(0).getAmount());
        // The slot sits at a fixed y of 22 and is 16 by 44, the same size as the CRISTAL overlay
        // drawn over it.
        IRecipeSlotBuilder slot = layout.addSlot(rol, x, 22)
                .addIngredients(NeoForgeTypes.FLUID_STACK, alternativas)
                .setFluidRenderer(PanelRecetaMaquina.capacidadDibujo(cantidad, capacidad), false,
                        16, 44)
                .setOverlay(CRISTAL, 0, 0);
        // The callback uses the fluid shown at that moment, so the temperature line follows the
        // alternative on screen. A null temperature adds no line.
        slot.addRichTooltipCallback((vista, lineas) ->
                vista.getDisplayedIngredient(NeoForgeTypes.FLUID_STACK).ifPresent(f -> {
                    Component frio = PanelRecetaMaquina.temperatura(f);
                    if (frio != null) lineas.add(frio);
                }));
    }

    /** Overlay con la animación de la máquina según los ticks. */
    private static IDrawable animacion(PanelRecetaMaquina.Animacion anim, int ticks) {
        return new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            // The ticks value is captured when the drawable is made, so each call draws the same
            // frame for that layout.
            @Override public void draw(GuiGraphics g, int x, int y) {
                PanelRecetaMaquina.dibujarAnimacion(g, anim, ticks, x, y);
            }
        };
    }

    // Dibuja el icono de la máquina a tamaño grande.
    private static final IIngredientRenderer<ItemStack> GRANDE = new IIngredientRenderer<>() {
        @Override
        public void render(GuiGraphics g, ItemStack stack) {
            // JEI has already moved the pose to the slot, so the icon is drawn at 0,0.
            PanelRecetaMaquina.dibujarIconoGrande(g, stack, 0, 0);
        }
        @Override
        public List<Component> getTooltip(ItemStack stack, TooltipFlag flag) {
            // The tooltip is built with an empty item context and no player.
            return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, flag);
        }
    };

    /** Cristal dibujado sobre el fluido del tanque. */
    private static final IDrawable CRISTAL = new IDrawable() {
        // These sizes match the fluid renderer's 16 by 44, so the glass covers the whole tank.
        @Override public int getWidth() { return 16; }
        @Override public int getHeight() { return 44; }
        @Override public void draw(GuiGraphics g, int x, int y) {
            PanelRecetaMaquina.dibujarCristal(g, x, y);
        }
    };

    /** Marca diminuta (probabilidad) dibujada encima del ítem. */
    private static IDrawable insignia(String texto) {
        return new IDrawable() {
            // The badge uses the 16 by 16 size of an item slot and is placed at the slot origin.
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public void draw(GuiGraphics g, int x, int y) {
                PanelRecetaMaquina.dibujarInsignia(g, texto, x, y);
            }
        };
    }
}
