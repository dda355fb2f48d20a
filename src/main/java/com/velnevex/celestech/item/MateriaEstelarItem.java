package com.velnevex.celestech.item;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Materia estelar: un item con el tipo de astro. Sin astro lleva el nombre
 *  genérico; con él, el nombre y el tier de ese astro. */
public class MateriaEstelarItem extends Item {

    public MateriaEstelarItem(Properties propiedades) {
        super(propiedades);
    }

    /** El item de un tipo de astro en una cantidad dada */
    public static ItemStack de(Item item, TipoAstro astro, int cuanto) {
        ItemStack pila = new ItemStack(item, cuanto);
        // The amount is not checked here; the stack keeps whatever count it is given.
        pila.set(ModComponentes.ASTRO.get(), astro);
        return pila;
    }

    @Override
    public Component getName(ItemStack pila) {
        TipoAstro astro = pila.get(ModComponentes.ASTRO.get());
        // Without the astro component the generic item name is used; with it the astro's name is
        // inserted into the translation.
        return astro == null ? super.getName(pila)
                : Component.translatable("item.celestech.stellar_matter.de", astro.nombre());
    }

    @Override
    public void appendHoverText(ItemStack pila, TooltipContext contexto, List<Component> lineas, TooltipFlag avanzado) {
        TipoAstro astro = pila.get(ModComponentes.ASTRO.get());
        // The tier line appears only when the stack has an astro.
        if (astro != null) lineas.add(Component.translatable("tooltip.celestech.tier", astro.tier())
                .withStyle(ChatFormatting.GRAY));
    }
}
