/*
 * Server-side and client-side container for the structure loader block, which lays out its 13
 * machine slots and the player's 36 inventory slots and syncs nine ints of machine state through
 * `datos`. The buffer constructor rebuilds the menu on the client from a block position and starts
 * with empty data, which `addDataSlots` then fills from the server. The accessors turn those
 * synced ints into values for display, and `quickMoveStack` routes shift-clicks between the
 * machine slots and the player's inventory.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.util.Equivalentes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class CargadorEstructurasMenu extends AbstractContainerMenu implements MenuDeMaquina {
    /**
     * Pixel origins of the material grid, the assembler slot and the player inventory inside the
     * screen texture.
     */
    public static final int X_MATERIALES = 14, Y_MATERIALES = 252;
    public static final int X_ENSAMBLADOR = 202, Y_ENSAMBLADOR = 266;
    public static final int X_INVENTARIO = 129, Y_INVENTARIO = 326;

    public final CargadorEstructurasBE cargador;
    /**
     * Nine synced ints: 0 energy, 1 progress, 2 blueprint index, 3 tier, 4 state, 5 reason, 6
     * total ticks, 8 ordered flag.
     */
    private final ContainerData datos;

    /** Lee del búfer la posición de la máquina. */
    public CargadorEstructurasMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side: the data container starts at zeros and is filled by slot sync once
        // `addDataSlots` registers it.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), CargadorEstructurasBE.class),
                new SimpleContainerData(9));
    }

    public CargadorEstructurasMenu(int id, Inventory inv, CargadorEstructurasBE cargador, ContainerData datos) {
        super(ModMenus.CARGADOR_ESTRUCTURAS.get(), id);
        this.cargador = cargador;
        this.datos = datos;

        // Menu slots 0–11 are the materials, in two rows of six, 20 px apart; for example, i = 7
        // sits at column 1, row 1.
        for (int i = 0; i < 12; i += 1) {
            addSlot(new SlotItemHandler(cargador.inventario(), i, X_MATERIALES + (i % 6) * 20, Y_MATERIALES + (i / 6) * 20));
        }
        addSlot(new SlotItemHandler(cargador.inventario(), 12, X_ENSAMBLADOR, Y_ENSAMBLADOR));

        // Menu slots 13–39 map to inventory indices 9–35, the main grid.
        for (int f = 0; f < 3; f += 1) {
            for (int c = 0; c < 9; c += 1) {
                addSlot(new Slot(inv, c + f * 9 + 9, X_INVENTARIO + c * 18, Y_INVENTARIO + f * 18));
            }
        }
        // Menu slots 40–48 are the hotbar, inventory 0–8, 58 px below the grid's top.
        for (int c = 0; c < 9; c += 1) {
            addSlot(new Slot(inv, c, X_INVENTARIO + c * 18, Y_INVENTARIO + 58));
        }
        addDataSlots(datos);
    }

    /**
     * Energy and progress are sent scaled by 1000, so 500 reads as 0.5.
     */
    public float energia() { return datos.get(0) / 1000f; }
    public float avance() { return datos.get(1) / 1000f; }

    public Plano plano() {
        Plano[] todos = Plano.values();
        // `floorMod` keeps any synced int in range; with five blueprints, -1 selects index 4.
        return todos[Math.floorMod(datos.get(2), todos.length)];
    }

    public int tier() { return datos.get(3); }
    public int estado() { return datos.get(4); }
    public int motivo() { return datos.get(5); }
    public int ticksTotales() { return datos.get(6); }
    public boolean ordenado() { return datos.get(8) != 0; }

    /** Cuántos ítems de esa pinta hay guardados en las ranuras de materiales. */
    public int tengo(ItemStack tipo) {
        // Adds the counts of every material stack that `Equivalentes.vale` accepts for `tipo`, so
        // equivalent items count together.
        int n = 0;
        for (int i = 0; i < 12; i += 1) {
            ItemStack s = slots.get(i).getItem();
            if (Equivalentes.vale(s, tipo)) {
                n += s.getCount();
            }
        }
        return n;
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        // Menu slots 0–12 belong to the machine; everything at 13 and above is the player's.
        int propias = 13;
        if (indice < propias) {
            // Machine stacks go to the player's slots, tried from the last slot backwards.
            if (!moveItemStackTo(stack, propias, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Assemblers go only to slot 12; other items go only to the material slots.
            boolean ensamblador = stack.getItem() instanceof EnsambladorItem;
            if (ensamblador ? !moveItemStackTo(stack, 12, propias, false)
                    : !moveItemStackTo(stack, 0, 12, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the pre-move copy; returning `EMPTY` when nothing moved stops the repeated
        // shift-click transfer.
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return cargador.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // 100.0 is 10 squared, so the menu closes beyond 10 blocks from the block centre.
        return !cargador.isRemoved()
                && jugador.distanceToSqr(cargador.getBlockPos().getCenter()) <= 100.0
                && MenuDeMaquina.puedeSeguir(jugador, cargador);
    }
}
