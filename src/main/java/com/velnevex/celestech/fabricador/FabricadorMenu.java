/*
 * Builds the fabricator's container model from three groups of slots: nine tray slots and three
 * output slots backed by the machine's inventory, then the player's 27 main and 9 hotbar slots. It
 * also holds seven synced integers that the accessor methods read. The buffer constructor resolves
 * the machine from a block position and starts with an empty SimpleContainerData(7), which
 * addDataSlots keeps filled. Shift-click routing in quickMoveStack depends on this slot order.
 * mostrarRanurasProduccion is read live by the production slots and by the player-to-tray branch.
 */
package com.velnevex.celestech.fabricador;

import com.velnevex.celestech.maquina.DatosMenu;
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

/**
 * Menú del fabricador: bandeja de 9 ranuras, 3 ranuras de salida y el
 * inventario del jugador. Con mostrarRanurasProduccion a falso las ranuras de
 * producción no aceptan el movimiento rápido desde el inventario.
 */
public class FabricadorMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int X_BANDEJA = 228;
    public static final int Y_BANDEJA = 37;
    public static final int Y_SALIDA = 111;
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    /**
     * Machine slots come first in the slot list, so menu indices 0–11 are the machine and 12
     * onward are the player's.
     */
    private static final int PROPIAS = 9 + 3;

    public final FabricadorBE fabricador;
    private final ContainerData datos;
    public boolean mostrarRanurasProduccion = true;

    public FabricadorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the block position written into the buffer; the seven data values stay at zero
        // until they are synced.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), FabricadorBE.class),
                new SimpleContainerData(7));
    }

    public FabricadorMenu(int id, Inventory inv, FabricadorBE fabricador, ContainerData datos) {
        super(ModMenus.FABRICADOR.get(), id);
        this.fabricador = fabricador;
        this.datos = datos;

        // Three-by-three grid, so slot 4 sits at x 246, y 55.
        for (int s = 0; s < 9; s++)
            addSlot(new SlotMaquinaOs(fabricador.inventario(), s,
                    X_BANDEJA + (s % 3) * 18, Y_BANDEJA + (s / 3) * 18,
                    () -> mostrarRanurasProduccion));
        // Output slots map to machine inventory indices 9–11 and refuse insertion.
        for (int s = 0; s < 3; s++)
            addSlot(new SlotMaquinaOs(fabricador.inventario(), 9 + s,
                    X_BANDEJA + s * 18, Y_SALIDA,
                    () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });

        // Player inventory indices 9–35 become menu slots 12–38.
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9,
                        X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
        // Hotbar indices 0–8 become menu slots 39–47, placed 58 pixels below the top inventory
        // row.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));

        addDataSlots(datos);
    }

    public float energia() {
        // Entry 0 holds thousandths, so 2500 reads as 2.5.
        return datos.get(0) / 1000f;
    }

    public int energiaFE() {
        // The FE amount is split over entries 1 and 2 and recombined by DatosMenu.unir.
        return DatosMenu.unir(datos.get(1), datos.get(2));
    }

    public int tier() {
        return datos.get(3);
    }

    public int pendientes() {
        return datos.get(4);
    }

    public int hechos() {
        return datos.get(5);
    }

    public int estadoOsPack() {
        return datos.get(6);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem() || !slot.mayPickup(jugador))
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        if (indice < PROPIAS) {
            // Machine slots empty into the player slots, filling from the end, so the hotbar is
            // tried first.
            if (!moveItemStackTo(stack, PROPIAS, slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            if (!mostrarRanurasProduccion)
                return ItemStack.EMPTY;
            // Player items only go into the tray (slots 0–8), never into the outputs.
            if (!moveItemStackTo(stack, 0, 9, false))
                return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer, otherwise the reduced stack is marked
        // changed; the returned copy is the stack as it was before moving.
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return fabricador.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // A squared distance of 100 means within 10 blocks of the block center.
        return !fabricador.isRemoved()
                && jugador.distanceToSqr(fabricador.getBlockPos().getCenter()) <= 100
                && MenuDeMaquina.puedeSeguir(jugador, fabricador);
    }
}
