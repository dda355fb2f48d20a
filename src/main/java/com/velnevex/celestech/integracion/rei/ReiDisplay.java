package com.velnevex.celestech.integracion.rei;

import java.util.List;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.basic.BasicDisplay;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

/**
 * Una entrada del catálogo REI: la categoría a la que pertenece, el objeto
 * de juego que la origina (una receta o el plano de un multibloque) y los
 * ingredientes de entrada y salida en forma de REI.
 */
public class ReiDisplay<T> extends BasicDisplay {
    /**
     * The category is stored with its type parameter, so each panel receives the display with the
     * matching T.
     */
    private final CategoryIdentifier<ReiDisplay<T>> categoria;
    private final T valor;

    public ReiDisplay(CategoryIdentifier<ReiDisplay<T>> categoria, T valor,
            List<EntryIngredient> entradas, List<EntryIngredient> salidas) {
        // The inputs and outputs passed to BasicDisplay are what REI uses for lookup. Panel layout
        // reads from valor instead.
        super(entradas, salidas);
        this.categoria = categoria;
        this.valor = valor;
    }

    /** El objeto de juego que muestra el panel. */
    public T valor() {
        return valor;
    }

    @Override
    public CategoryIdentifier<?> getCategoryIdentifier() {
        return categoria;
    }
}
