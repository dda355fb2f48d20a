package com.velnevex.celestech.visor;

import com.velnevex.celestech.item.ChipVisorItem;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Instalación de chips del visor. En los zócalos solo caben chips, y no dos
 * iguales.
 */
public class VisorMenu extends AbstractContainerMenu {

    /** Esquina del inventario del jugador en la pantalla. */
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 177;

    /** Posiciones de los zócalos: dos columnas y hasta tres filas. */
    public static int[][] posiciones(int n) {
        // Rounds up: 1 or 2 sockets use one row, 3 or 4 use two rows, 5 or 6 use three.
        int filas = (n + 1) / 2;
        int[] ys = filas <= 1 ? new int[] {87}
                : filas == 2 ? new int[] {68, 104}
                : new int[] {53, 87, 121};
        int[][] p = new int[n][];
        for (int i = 0; i < n; i++)
            p[i] = new int[] {i % 2 == 0 ? 100 : 184, ys[Math.min(ys.length - 1, i / 2)]};
        return p;
    }

    private final Player jugador;
    /** Si los zócalos de chip se muestran. */
    public boolean zocalosVisibles = true;
    private final Container chips;
    private final int zocalos;

    public VisorMenu(int id, Inventory inv) {
        super(ModMenus.VISOR.get(), id);
        this.jugador = inv.player;

        // Sin visor, dos zócalos.
        ItemStack visor = VisorDatos.buscar(jugador);
        // The socket count is fixed when the menu opens, and indices 0 to zocalos-1 are always the
        // chip slots.
        this.zocalos = visor.isEmpty() ? 2 : VisorDatos.zocalos(visor);
        this.chips = new SimpleContainer(zocalos) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Every change to a socket is written straight back to the visor.
                guardar();
            }
        };

        List<String> instalados = visor.isEmpty() ? List.of() : VisorDatos.chips(visor);
        // Stored ids beyond the socket count are not loaded, and an unknown or empty id leaves the
        // socket empty.
        for (int i = 0; i < zocalos && i < instalados.size(); i++)
            chips.setItem(i, chipDe(instalados.get(i)));

        int[][] pos = posiciones(zocalos);
        // Chip slots are added before the inventory, so quickMoveStack can split on the index
        // zocalos.
        for (int i = 0; i < zocalos; i++) addSlot(new SlotChip(chips, i, pos[i][0], pos[i][1]));

        // El inventario del jugador y su barra rápida.
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new SlotInventario(inv, col + fila * 9 + 9,
                        X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18, visor));
        for (int col = 0; col < 9; col++)
            addSlot(new SlotInventario(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58, visor));
    }

    /** El ítem del chip con {@code id}, para sembrar los slots al abrir. */
    public static ItemStack chipDe(String id) {
        for (DeferredItem<ChipVisorItem> d : ModItems.CHIPS_VISOR)
            if (d.get().id().equals(id)) return new ItemStack(d.get());
        // Unknown ids give an empty stack, so that socket opens empty.
        return ItemStack.EMPTY;
    }

    public int zocalos() {
        return zocalos;
    }

    /** Lo que hay en el zócalo {@code i}. */
    public ItemStack chip(int i) {
        return chips.getItem(i);
    }

    /** Cada cambio en los zócalos reescribe los chips del visor (solo en el
     * servidor). */
    private void guardar() {
        // Only the server writes the chip list; the client copy is never saved.
        if (jugador.level().isClientSide()) return;
        ItemStack visor = VisorDatos.buscar(jugador);
        if (visor.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < zocalos; i++)
            ids.add(chips.getItem(i).getItem() instanceof ChipVisorItem c ? c.id() : "");
        VisorDatos.fijarChips(visor, ids);
    }

    @Override
    public boolean stillValid(Player jugador) {
        // The menu closes as soon as no visor can be found on the player.
        return !VisorDatos.buscar(jugador).isEmpty();
    }

    // Shift-clic: de un zócalo al inventario, o al revés.
    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        if (indice < zocalos) {
            // Reverse order fills the inventory starting from the last hotbar slot.
            if (!moveItemStackTo(stack, zocalos, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            if (!moveItemStackTo(stack, 0, zocalos, false)) return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; otherwise setChanged still
        // triggers a save.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copia;
    }

    /** Solo chips, y no el mismo dos veces. */
    private final class SlotChip extends Slot {

        SlotChip(Container c, int i, int x, int y) {
            super(c, i, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!(stack.getItem() instanceof ChipVisorItem chip)) return false;
            for (int i = 0; i < zocalos; i++)
                if (i != getContainerSlot()
                        && chips.getItem(i).getItem() instanceof ChipVisorItem otro
                        && otro.id().equals(chip.id())) return false;
            return true;
        }

        /** Un chip por zócalo. */
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean isActive() {
            return zocalosVisibles;
        }
    }

    /** Ranura del inventario del jugador que no deja coger ningún visor. */
    private static final class SlotInventario extends Slot {
        private final ItemStack visor;

        SlotInventario(Inventory inv, int i, int x, int y, ItemStack visor) {
            super(inv, i, x, y);
            this.visor = visor;
        }

        @Override
        public boolean mayPickup(Player jugador) {
            // Blocks the open visor by identity and any other visor by type, so no visor can be
            // taken out while this menu is open.
            return getItem() != visor && !VisorDatos.esVisor(getItem()) && super.mayPickup(jugador);
        }
    }
}
