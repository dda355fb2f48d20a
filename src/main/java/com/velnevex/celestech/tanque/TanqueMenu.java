package com.velnevex.celestech.tanque;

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
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * El menú del tanque: la ranura de entrada, la de salida, el inventario del
 * jugador y el estado del pack de OS.
 */
public class TanqueMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int X_ENTRADA = 39;
    public static final int Y_ENTRADA = 41;
    // Ranura de SALIDA: solo se puede sacar de ella.
    public static final int X_SALIDA = 39;
    public static final int Y_SALIDA = 76;

    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final TanqueBE tanque;

    private final ContainerData datos;

    /** Si las ranuras de producción (entrada + salida) están disponibles;
     *  los slots lo consultan para gatear su acceso. */
    public boolean mostrarRanurasProduccion = true;

    public TanqueMenu(int id, Inventory inv, RegistryFriendlyByteBuf extra) {
        // Client constructor: the position comes from the buffer written by TanqueBlock.openMenu;
        // the one-slot data is filled by server sync.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, extra.readBlockPos(), TanqueBE.class), new SimpleContainerData(1));
    }

    public TanqueMenu(int id, Inventory inv, TanqueBE tanque, ContainerData datos) {
        super(ModMenus.TANQUE.get(), id);
        this.tanque = tanque;
        this.datos = datos;
        // Registers the synced data; estadoOsPack reads index 0.
        addDataSlots(datos);

        // Ranura de entrada
        addSlot(new SlotMaquinaOs(tanque.ranuras(), 0, X_ENTRADA, Y_ENTRADA, () -> mostrarRanurasProduccion));
        // Ranura de salida: solo mirar/sacar, nunca meter
        addSlot(new SlotMaquinaOs(tanque.ranuras(), 1, X_SALIDA, Y_SALIDA, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPlace(ItemStack pila) {
                // The output slot refuses every insertion, from both the player and shift-click.
                return false;
            }
        });
        // Inventario principal (3x9)
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory slots 9..35 are the main rows; menu indices 2..28.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            // Hotbar slots 0..8 become menu indices 29..37.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, 234));
        }
    }

    /** Estado del pack OS, sincronizado por los datos del menú. */
    public int estadoOsPack() {
        return datos.get(0);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot origen = slots.get(indice);
        if (origen == null || !origen.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack pila = origen.getItem();
        ItemStack copia = pila.copy();
        // Indices 0 and 1 are the tank slots, 2..28 the main inventory, 29..37 the hotbar.
        int primerInv = 2; // primer slot del inventario del jugador
        int fin = slots.size();
        if (indice < primerInv) {
            // Tank items go to the player, filled from the end first (reverse).
            if (!moveItemStackTo(pila, primerInv, fin, true)) {
                return ItemStack.EMPTY;
            }
        } else if (mostrarRanurasProduccion && pila.getCapability(Capabilities.FluidHandler.ITEM) != null
                && !slots.get(0).hasItem()) {
            // Recipiente de fluido: va a la ranura de entrada de uno en uno.
            slots.get(0).set(pila.split(1));
        } else if (indice < primerInv + 27) {
            if (!moveItemStackTo(pila, primerInv + 27, fin, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(pila, primerInv, primerInv + 27, false)) {
            return ItemStack.EMPTY;
        }
        if (pila.isEmpty()) {
            origen.set(ItemStack.EMPTY);
        } else {
            origen.setChanged();
        }
        // When nothing moved, EMPTY stops the caller's shift-click loop.
        if (pila.getCount() == copia.getCount()) {
            return ItemStack.EMPTY;
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return tanque.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // Valid within 8 blocks (squared distance 64) of the block centre while the entity still
        // exists.
        return !tanque.isRemoved() && jugador.distanceToSqr(tanque.getBlockPos().getCenter()) <= 8 * 8;
    }
}
