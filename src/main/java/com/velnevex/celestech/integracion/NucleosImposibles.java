package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.NucleoNebulosaItem;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

/** Núcleos de nebulosa que ninguna receta puede producir. */
public final class NucleosImposibles {

    /**
     * Static holder only.
     */
    private NucleosImposibles() {}

    /** Un núcleo de nebulosa por cada astro que no sale de ninguna receta de nebulosa.
     *  Vacía si no hay gestor o si no hay ninguna receta de nebulosa. */
    public static List<ItemStack> de(RecipeManager gestor) {
        List<ItemStack> l = new ArrayList<>();
        if (gestor == null) return l;
        Set<TipoAstro> posibles = VistasReceta.astrosDeNebulosa(gestor);
        // With no nebula recipes loaded the result stays empty rather than listing every astro as
        // impossible.
        if (posibles.isEmpty()) return l;
        for (TipoAstro a : TipoAstro.values()) {
            if (posibles.contains(a)) continue; // este astro sí se puede obtener
            // The cast assumes the registered entry is an Item.
            l.add(NucleoNebulosaItem.de((Item) ModItems.NUCLEO_NEBULOSA.get(), a));
        }
        return l;
    }
}
