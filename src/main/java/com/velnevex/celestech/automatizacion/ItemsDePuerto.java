package com.velnevex.celestech.automatizacion;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Adaptador de un puerto de ítems: expone varios slots de {@code base} con direcciones
 * por slot. Se extrae solo de los slots salientes y se inserta solo en los entrantes.
 */
public record ItemsDePuerto(IItemHandler base, int[] ranuras, boolean[] entra, boolean[] sale)
        implements IItemHandler {

    /** Todos los slots en el mismo sentido. */
    public static ItemsDePuerto de(IItemHandler base, int[] ranuras, boolean entra, boolean sale) {
        // Each slot gets the same entry and exit flags, parallel to ranuras by index.
        boolean[] e = new boolean[ranuras.length];
        boolean[] s = new boolean[ranuras.length];
        Arrays.fill(e, entra);
        Arrays.fill(s, sale);
        return new ItemsDePuerto(base, ranuras, e, s);
    }

    /** Une varios puertos: los slots repetidos combinan sus banderas con O. Usa como base la
     *  del primer puerto de la lista. */
    public static ItemsDePuerto juntar(List<ItemsDePuerto> lista) {
        // Keyed by base slot, keeping first-seen order; index 0 holds the entry flag and index 1
        // the exit flag.
        LinkedHashMap<Integer, boolean[]> m = new LinkedHashMap<>();
        for (ItemsDePuerto p : lista) {
            for (int i = 0; i < p.ranuras.length; i++) {
                boolean[] v = m.computeIfAbsent(p.ranuras[i], k -> new boolean[2]);
                v[0] |= p.entra[i];
                v[1] |= p.sale[i];
            }
        }
        int[] r = new int[m.size()];
        boolean[] e = new boolean[m.size()];
        boolean[] s = new boolean[m.size()];
        int i = 0;
        for (Map.Entry<Integer, boolean[]> en : m.entrySet()) {
            r[i] = en.getKey();
            e[i] = en.getValue()[0];
            s[i++] = en.getValue()[1];
        }
        // Needs a non-empty list. Every port is assumed to share one base; slots from ports with
        // other bases would be read from the first one.
        return new ItemsDePuerto(lista.get(0).base, r, e, s);
    }

    @Override public int getSlots() { return ranuras.length; }

    @Override public ItemStack getStackInSlot(int ranura) {
        // Local indices outside the range read as empty instead of failing, and the same guard
        // appears in each method below.
        return ranura < 0 || ranura >= ranuras.length ? ItemStack.EMPTY : base.getStackInSlot(ranuras[ranura]);
    }

    @Override public ItemStack insertItem(int ranura, ItemStack pila, boolean simular) {
        // A slot that is not an entry returns the whole stack, so callers see that nothing was
        // inserted.
        if (ranura < 0 || ranura >= ranuras.length || !entra[ranura]) return pila;
        return base.insertItem(ranuras[ranura], pila, simular);
    }

    @Override public ItemStack extractItem(int ranura, int cantidad, boolean simular) {
        // A slot that is not an exit gives EMPTY, although the base slot may be holding items.
        if (ranura < 0 || ranura >= ranuras.length || !sale[ranura]) return ItemStack.EMPTY;
        return base.extractItem(ranuras[ranura], cantidad, simular);
    }

    @Override public int getSlotLimit(int ranura) {
        return ranura < 0 || ranura >= ranuras.length ? 0 : base.getSlotLimit(ranuras[ranura]);
    }

    @Override public boolean isItemValid(int ranura, ItemStack pila) {
        // Validity also requires the entry flag, so exit-only slots report that no item is valid.
        return ranura >= 0 && ranura < ranuras.length && entra[ranura]
                && base.isItemValid(ranuras[ranura], pila);
    }
}
