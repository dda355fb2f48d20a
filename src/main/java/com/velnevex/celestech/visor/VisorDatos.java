package com.velnevex.celestech.visor;

import com.velnevex.celestech.compat.CompatCurios;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.item.GafasEstelaresItem;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Atajos sobre los datos guardados en el visor ({@link ModComponentes}):
 * si está encendido, los chips instalados y los chips apagados.
 */
public final class VisorDatos {

    private VisorDatos() {
    }

    /** Es cualquier visor (base, avanzado o hiperavanzado). */
    public static boolean esVisor(ItemStack pila) {
        // Every tier counts, so any item of this class or a subclass is accepted wherever a visor
        // is looked for.
        return pila.getItem() instanceof GafasEstelaresItem;
    }

    /**
     * El visor puesto si lo hay: el de la cabeza o, con Curios cargado, el
     * primero que haya en sus ranuras.
     */
    public static ItemStack puesto(Player jugador) {
        ItemStack cabeza = jugador.getItemBySlot(EquipmentSlot.HEAD);
        // The head slot wins over Curios, so a visor on the head is always the one used even if
        // another sits in a Curios slot.
        if (esVisor(cabeza)) return cabeza;
        if (CompatCurios.CARGADO) {
            ItemStack curio = CompatCurios.primero(jugador, VisorDatos::esVisor);
            if (!curio.isEmpty()) return curio;
        }
        return ItemStack.EMPTY;
    }

    /**
     * El visor puesto; si no, el primero del inventario o de la mano
     * secundaria.
     */
    public static ItemStack buscar(Player jugador) {
        ItemStack puesto = puesto(jugador);
        if (!puesto.isEmpty()) return puesto;
        // Search order is worn, then main inventory, then offhand; the first match is returned.
        for (ItemStack pila : jugador.getInventory().items)
            if (esVisor(pila)) return pila;
        for (ItemStack pila : jugador.getInventory().offhand)
            if (esVisor(pila)) return pila;
        return ItemStack.EMPTY;
    }

    /** Gasto base de energía del visor. */
    public static final int GASTO_BASE = 3;
    /** Intervalo en ticks del gasto de energía. */
    public static final int CADA_TICKS = 20;
    /** Recargo de energía por el rastreo de criaturas. */
    public static final int GASTO_RADAR = 2;

    public static boolean encendido(ItemStack visor) {
        // A visor whose state was never set counts as switched on.
        return visor.getOrDefault(ModComponentes.VISOR_ENCENDIDO.get(), true);
    }

    public static void fijarEncendido(ItemStack visor, boolean si) {
        visor.set(ModComponentes.VISOR_ENCENDIDO.get(), si);
    }

    /** El visor está puesto, encendido y le queda energía. */
    public static boolean activo(Player jugador) {
        ItemStack visor = puesto(jugador);
        // Empty is checked first so the other checks never read components from an empty stack.
        return !visor.isEmpty() && encendido(visor) && EnergiaItem.energia(visor) > 0;
    }

    // --- chips --------------------------------------------------------------

    /** Los ids de los chips instalados, por zócalo. */
    public static List<String> chips(ItemStack visor) {
        // Returns an unmodifiable copy; an empty list when nothing was ever stored. Positions
        // match sockets and may hold "" for an empty socket.
        return List.copyOf(visor.getOrDefault(ModComponentes.VISOR_CHIPS.get(), List.of()));
    }

    public static void fijarChips(ItemStack visor, List<String> chips) {
        // Stores its own ArrayList copy, so later changes to the caller's list do not reach the
        // visor.
        visor.set(ModComponentes.VISOR_CHIPS.get(), new ArrayList<>(chips));
    }

    /** Los ids de los chips apagados (el estado vive en el visor). */
    public static List<String> apagados(ItemStack visor) {
        return List.copyOf(visor.getOrDefault(ModComponentes.VISOR_APAGADOS.get(), List.of()));
    }

    /** El chip {@code id} está instalado y no apagado. */
    public static boolean chipActivo(ItemStack visor, String id) {
        return chips(visor).contains(id) && !apagados(visor).contains(id);
    }

    /** {@link #chipActivo}, más que el visor esté puesto y encendido y le
     * quede energía. */
    public static boolean chipActivo(Player jugador, String id) {
        ItemStack visor = puesto(jugador);
        return !visor.isEmpty() && encendido(visor) && EnergiaItem.energia(visor) > 0
                && chipActivo(visor, id);
    }

    /** Invierte el estado apagado de un chip instalado. */
    public static void alternarChip(ItemStack visor, String id) {
        // An id that is not installed is ignored and the off list stays as it was.
        if (!chips(visor).contains(id)) return;
        List<String> apagados = new ArrayList<>(apagados(visor));
        // remove returns false when the id was absent, so the same call switches it off or back
        // on.
        if (!apagados.remove(id)) apagados.add(id);
        visor.set(ModComponentes.VISOR_APAGADOS.get(), apagados);
    }

    /** Zócalos de chip del visor; 2 si no es un visor. */
    public static int zocalos(ItemStack visor) {
        // With this fallback, non-visor stacks get the same two sockets the menu uses when no
        // visor is found.
        return visor.getItem() instanceof GafasEstelaresItem v ? v.zocalos() : 2;
    }

    /** Lo que descuenta el visor encendido: 3 fijos, y 2 más si el rastreo de
     * criaturas está activo. */
    public static int gasto(ItemStack visor) {
        // The 2 is the same amount as GASTO_RADAR. Example: 3 with tracking off, 3 + 2 = 5 with it
        // on.
        return GASTO_BASE + (chipActivo(visor, "rastreo_mobs") ? 2 : 0);
    }

    /** Un visor base nuevo. */
    public static ItemStack nuevo() { return nuevo(1); }

    /** Visor nuevo del nivel {@code nivel} (1: base, 2: avanzado,
     * 3 o más: hiperavanzado). */
    public static ItemStack nuevo(int nivel) {
        // Zero or negative levels also give the base visor.
        return new ItemStack((nivel >= 3 ? ModItems.VISOR_HIPERAVANZADO
                : nivel == 2 ? ModItems.VISOR_AVANZADO
                : ModItems.GAFAS_ESTELARES).get());
    }
}
