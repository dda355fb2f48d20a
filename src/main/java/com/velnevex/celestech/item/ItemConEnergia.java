package com.velnevex.celestech.item;

import com.velnevex.celestech.energia.EnergiaItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Ítem que guarda energía: muestra su carga en la barra del ítem y da una
 * línea de carga en la ayuda.
 */
public interface ItemConEnergia {

    /** Energía máxima de la instancia */
    int capacidad();

    /** Lo que acepta por tick: una cuarentava parte de la capacidad */
    default int maxEntrada() { return Math.max(1, capacidad() / 40); }

    /** Por defecto no entrega energía */
    default int maxSalida() { return 0; }

    /**
     * The bar is driven by the stored energy, and its width is measured against this instance's
     * capacity.
     */
    default boolean barraVisible(ItemStack pila) { return EnergiaItem.barraVisible(pila); }

    default int anchoBarra(ItemStack pila) {
        return EnergiaItem.anchoBarra(pila, capacidad());
    }

    /** Color de la barra de energía */
    default int colorBarra(ItemStack pila) { return 0x39C6E8; }

    /** La línea de energía de la ayuda; quien tenga más cosas que
     *  decir añade las suyas tras esta */
    default void lineasCarga(ItemStack pila, List<Component> lineas) {
        // Numbers are formatted with the default locale's grouping, e.g. 60000 shows as "60,000"
        // in English.
        lineas.add(Component.translatable("tooltip.celestech.carga",
                String.format("%,d", EnergiaItem.energia(pila)),
                String.format("%,d", capacidad()))
                .withStyle(ChatFormatting.AQUA));
    }
}
