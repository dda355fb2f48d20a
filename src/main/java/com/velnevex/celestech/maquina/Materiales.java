package com.velnevex.celestech.maquina;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;

/** Materia vs. recetas con cantidades: una receta pide cuántos de cada. */
public final class Materiales {

    private Materiales() {
    }

    /**
     * Si la materia le alcanza a una receta para veces hechos juntos.
     *
     * @param entradas la receta, cara por cara
     * @param items    lo que hay (no se toca)
     * @param veces    las hechas de una vez
     */
    public static boolean alcanza(List<SizedIngredient> entradas, List<ItemStack> items, int veces) {
	// A copy of the counts is consumed, so the input stacks are never modified and one slot is not
	// counted twice for two ingredients.
	int[] quedan = new int[items.size()];
	for (int s = 0; s < items.size(); s++) {
	    quedan[s] = items.get(s).getCount();
	}
	for (SizedIngredient e : entradas) {
	    // Ingredients are served greedily in order; one slot matching several ingredients may be
	    // used up by an earlier one even where another split would fit.
	    int falta = e.count() * veces;
	    for (int s = 0; s < items.size() && falta > 0; s++) {
		if (quedan[s] > 0 && e.ingredient().test(items.get(s))) {
		    int toma = Math.min(falta, quedan[s]);
		    quedan[s] -= toma;
		    falta -= toma;
		}
	    }
	    if (falta > 0) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Las veces maximo que le alcanza, sin pasarse del tope.
     *
     * @param entradas la receta, cara por cara
     * @param items    lo que hay (no se toca)
     * @param tope     el tope del que no pasa
     */
    public static int veces(List<SizedIngredient> entradas, List<ItemStack> items, int tope) {
	int n = 0;
	// Linear search: rechecks the whole recipe for each extra batch, so cost grows with the tope.
	while (n < tope && alcanza(entradas, items, n + 1)) {
	    n++;
	}
	return n;
    }

    /**
     * Cuánto hay de un ingrediente en la materia.
     *
     * @param e     la cara que matchea
     * @param items lo que hay (no se toca)
     */
    public static int hay(SizedIngredient e, List<ItemStack> items) {
	int n = 0;
	for (ItemStack s : items) {
	    if (!s.isEmpty() && e.ingredient().test(s)) {
		n += s.getCount();
	    }
	}
	return n;
    }

    /**
     * Saca de un inventario lo que una receta pide para una tanda.
     *
     * @param entradas la receta, cara por cara
     * @param ranuras  la cara que se vacía
     * @param desde    el primer slot que cuenta
     * @param hasta    el primero que ya no
     */
    public static List<ItemStack> sacar(List<SizedIngredient> entradas, IItemHandler ranuras, int desde, int hasta) {
	List<ItemStack> sacados = new ArrayList<>();
	for (SizedIngredient e : entradas) {
	    int falta = e.count();
	    // Takes what is available and does not roll back; if falta stays above zero the items
	    // already taken are still returned.
	    for (int s = desde; s < hasta && falta > 0; s++) {
		ItemStack st = ranuras.getStackInSlot(s);
		if (!st.isEmpty() && e.ingredient().test(st)) {
		    ItemStack sacado = ranuras.extractItem(s, Math.min(falta, st.getCount()), false);
		    // The extracted count can be lower than requested, so falta uses what actually came
		    // out.
		    if (!sacado.isEmpty()) {
			falta -= sacado.getCount();
			sacados.add(sacado);
		    }
		}
	    }
	}
	return sacados;
    }
}
