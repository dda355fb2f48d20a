/*
 * Builds the menu for a ColectorOscuraBE machine: one output slot from its storage, then the
 * player's 27 main slots and 9 hotbar slots, plus ten synced data values. The buffer constructor
 * finds the machine at the position it reads and pairs it with a fresh SimpleContainerData, while
 * the other constructor receives the data directly. The getters read fixed indices of that data.
 * Shift-click only moves items out of the output slot into the player inventory.
 */
package com.velnevex.celestech.colector;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menú del Colector de Materia Oscura: una sola ranura de salida. */
public class ColectorMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int X_SALIDA = 150;
    public static final int Y_SALIDA = 33;

    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final ColectorOscuraBE colector;
    private final ContainerData datos;

    /**
     * Si es falso, la ranura de la máquina se oculta y no admite
     * transferencias rápidas.
     */
    public boolean mostrarRanurasProduccion = true;

    public ColectorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The data values start at zero here until the synced values arrive through the data slots
        // added below.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), ColectorOscuraBE.class),
                new SimpleContainerData(10));
    }

    public ColectorMenu(int id, Inventory inv, ColectorOscuraBE colector, ContainerData datos) {
        super(ModMenus.COLECTOR.get(), id);
        this.colector = colector;
        this.datos = datos;

        // Slot 0 refuses every placement, so players can only take items out of it;
        // mostrarRanurasProduccion decides whether it is shown.
        addSlot(new SlotMaquinaOs(colector.almacen(), 0, X_SALIDA, Y_SALIDA, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the three main rows; for example fila 1, col 2
                // gives index 20 at x 69 + 36 = 105, y 176 + 18 = 194.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit 58 pixels below the first row, at y 234.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        // Registers the ten values for syncing; each getter below reads one of them by its index.
        addDataSlots(datos);
    }

    public float energia() {
        // The value arrives scaled by 1000, so 750 reads as 0.75.
        return datos.get(0) / 1000f;
    }

    public float avance() {
        return datos.get(1) / 1000f;
    }

    public int estado() {
        return datos.get(2);
    }

    public int tier() {
        return datos.get(3);
    }

    public boolean enElEnd() {
        return datos.get(4) != 0;
    }

    public int segundosRestantes() {
        return datos.get(5);
    }

    public int segundosPorMateria() {
        return datos.get(6);
    }

    /** Velocidad relativa a la base, en milésimas (1000 = x1). */
    public float velocidadRelativa() {
        return datos.get(7) / 1000f;
    }

    public int almacenadas() {
        return datos.get(8);
    }

    public int estadoOsPack() {
        return datos.get(9);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        // Only the output slot can be shift-clicked, and only while it is shown; clicks on
        // inventory slots return EMPTY, so nothing moves into the machine.
        if (indice != 0 || !slot.hasItem() || !mostrarRanurasProduccion) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        // Because the reverse flag is true, the stack fills slots 1 to the end starting from the
        // last slot, so the hotbar is tried first.
        if (!moveItemStackTo(stack, 1, slots.size(), true)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return colector.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // Compares squared distances, so the limit is 10 blocks from the centre of the block.
        return !colector.isRemoved()
                && jugador.distanceToSqr(colector.getBlockPos().getCenter()) <= 10.0 * 10.0
                && MenuDeMaquina.puedeSeguir(jugador, colector);
    }
}
