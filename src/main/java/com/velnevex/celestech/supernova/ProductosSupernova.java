package com.velnevex.celestech.supernova;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** La tabla de salida de la cámara de supernova, según la estrella y el remanente. */
public final class ProductosSupernova {

    private ProductosSupernova() {
    }

    /**
     * {@code cantidades} es {@code [azul, supergigante roja, hipergigante]}. {@code frenaElAgujeroNegro}
     * reduce la cantidad a la mitad si el remanente es un agujero negro, salvo con hipergigante.
     */
    public record Producto(Supplier<? extends Item> item, int[] cantidades, boolean frenaElAgujeroNegro) {

        public int cantidad(TipoAstro estrella, TipoAstro remanente) {
            // Any star other than hypergiant or red supergiant uses the first entry (blue).
            int base = cantidades[estrella == TipoAstro.HIPERGIGANTE ? 2
                : (estrella == TipoAstro.SUPERGIGANTE_ROJA ? 1 : 0)];
            if (frenaElAgujeroNegro && remanente == TipoAstro.AGUJERO_NEGRO_ESTELAR
                && estrella != TipoAstro.HIPERGIGANTE) {
                // Integer division: 1 becomes 0 and 3 becomes 1; a 0 turns into an empty stack in
                // para.
                return base / 2;
            }
            return base;
        }
    }

    /**
     * The order of this list sets the order of the stacks that para returns.
     */
    public static final List<Producto> TODOS = List.of(
        new Producto(ModItems.POLVO_ESTELAR, new int[]{24, 32, 64}, false),
        new Producto(ModItems.SILICIO, new int[]{16, 12, 24}, false),
        new Producto(ModItems.POLVO_HIERRO, new int[]{4, 8, 24}, true),
        new Producto(ModItems.POLVO_NIQUEL, new int[]{1, 3, 8}, true),
        new Producto(ModItems.GRANO_PRESOLAR, new int[]{2, 2, 4}, false)
    );

    /** Ranuras de eyecciones de la cámara. */
    public static final int RANURAS = 5;

    /** Un stack por producto, en el orden de {@link #TODOS}; vacío si la cantidad es 0. */
    public static ItemStack[] para(TipoAstro estrella, TipoAstro remanente) {
        ItemStack[] r = new ItemStack[TODOS.size()];
        for (int i = 0; i < r.length; i++) {
            Producto p = TODOS.get(i);
            int n = p.cantidad(estrella, remanente);
            r[i] = n <= 0 ? ItemStack.EMPTY : new ItemStack(p.item().get(), n);
        }
        return r;
    }

    /** Los productos no vacíos. */
    public static List<ItemStack> lista(TipoAstro estrella, TipoAstro remanente) {
        List<ItemStack> l = new ArrayList<>();
        for (ItemStack s : para(estrella, remanente)) {
            if (!s.isEmpty()) {
                l.add(s);
            }
        }
        return l;
    }

    /** La salida máxima de la estrella: con un púlsar, nada se reduce. */
    public static ItemStack[] maximo(TipoAstro estrella) {
        // Since PULSAR is not AGUJERO_NEGRO_ESTELAR, no product is halved.
        return para(estrella, TipoAstro.PULSAR);
    }
}
