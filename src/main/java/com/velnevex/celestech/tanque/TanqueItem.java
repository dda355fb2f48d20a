/*
 * Item form of a tank: it stacks to one, takes its level from its TanqueBlock at construction, and
 * reads its fluid from the CONTENIDO_FLUIDO data component. The tooltip and the fill bar both go
 * through contenido, which treats a missing component as empty.
 */
package com.velnevex.celestech.tanque;

import com.velnevex.celestech.item.MaquinaGeoItem;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/**
 * El ITEM del tanque: lleva la FAMILIA vía {@link MaquinaGeoItem}, el NIVEL
 * (capacidad) y, en sus componentes, el fluido que contiene. Muestra su
 * contenido y su capacidad; la barrita marca qué tan lleno está.
 */
public class TanqueItem extends MaquinaGeoItem {

    private final int nivel;

    public TanqueItem(TanqueBlock bloque, Item.Properties propiedades) {
        // The stack size of 1 is forced here, whatever properties were passed in.
        super(bloque, propiedades.stacksTo(1), bloque.familia().id());
        this.nivel = bloque.nivel();
    }

    public int nivel() {
        return nivel;
    }

    public Familia familia() {
        return ((TanqueBlock) getBlock()).familia();
    }

    private static SimpleFluidContent contenido(ItemStack pila) {
        // A missing component becomes SimpleFluidContent.EMPTY, so callers never handle null.
        SimpleFluidContent c = pila.get(ModComponentes.CONTENIDO_FLUIDO.get());
        return c == null ? SimpleFluidContent.EMPTY : c;
    }

    @Override
    public void appendHoverText(ItemStack pila, Item.TooltipContext contexto, List<Component> lineas,
                                TooltipFlag bandera) {
        SimpleFluidContent c = contenido(pila);
        lineas.add(Component.translatable("tooltip.celestech.tanque.capacidad", nivel, Tanques.capacidad(nivel))
                .withStyle(ChatFormatting.GRAY));
        if (c.isEmpty()) {
            lineas.add(Component.translatable("tanque.celestech.vacio").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lineas.add(Component.translatable("tooltip.celestech.tanque.contenido",
                    Tanques.nombre(c.getFluid()), c.getAmount()).withStyle(ChatFormatting.AQUA));
        }
    }

    @Override
    public boolean isBarVisible(ItemStack pila) {
        return !contenido(pila).isEmpty();
    }

    @Override
    public int getBarWidth(ItemStack pila) {
        // The amount is scaled onto 13 pixels and clamped to 1..13, e.g. 8,000 mB in a level-1
        // tank of 16,000 mB gives round(6.5) = 7; the minimum of 1 keeps any non-empty content
        // visible.
        return Math.max(1, Math.min(13, Math.round(13f * contenido(pila).getAmount() / Tanques.capacidad(nivel))));
    }

    @Override
    public int getBarColor(ItemStack pila) {
        return 0x5CC8FF; // azulito líquido
    }
}
