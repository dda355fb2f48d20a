package com.velnevex.celestech.compactador;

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
 * La GUI de la maquina: las entradas, la salida y el inventario del jugador.
 */
public class CompactadorMenu extends AbstractContainerMenu implements MenuDeMaquina {

    // posiciones de los slots
    public static final int X_ENTRADA = 208, Y_ENTRADA = 33, PASO = 19;
    public static final int X_SALIDA = 267, Y_SALIDA = 42;
    public static final int X_INVENTARIO = 69, Y_INVENTARIO = 176;

    public final CompactadorBE compactador;
    private final ContainerData datos;

    /**
     * Si es false, las ranuras de la maquina se ocultan y el shift+clic no mete nada en ellas.
     */
    public boolean mostrarRanurasProduccion = true;

    /** Lado cliente: lee el BlockPos del bloque del buffer. */
    public CompactadorMenu(int id, Inventory inventarioJugador, RegistryFriendlyByteBuf buf) {
        this(id, inventarioJugador, MenuDeMaquina.maquinaEn(inventarioJugador, buf.readBlockPos(), CompactadorBE.class), new SimpleContainerData(CompactadorBE.DATOS));
    }

    /** Lado servidor: recibe la maquina y sus datos reales. */
    public CompactadorMenu(int id, Inventory inventario, CompactadorBE compactador, ContainerData datos) {
        super(ModMenus.COMPACTADOR.get(), id);

        this.compactador = compactador;
        // On the client this is a SimpleContainerData of DATOS slots, filled by addDataSlots from
        // the server.
        this.datos = datos;

        // los 4 slots de ranuras de producción
        for (int i = 0; i < CompactadorBE.ENTRADAS; i++) {
            addSlot(new SlotMaquinaOs(compactador.inventario(), i,
                    X_ENTRADA + ((i % 2) * PASO), Y_ENTRADA + ((i / 2) * PASO),
                    () -> mostrarRanurasProduccion));
        }
        // + el que te da la salida
        addSlot(new SlotMaquinaOs(compactador.inventario(), CompactadorBE.SLOT_SALIDA, X_SALIDA, Y_SALIDA,
                () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPlace(ItemStack pila) {
                // Blocks placing items in the output by hand, in addition to isItemValid.
                return false;
            }   // la salida no admite items
        });

        int xInicial = X_INVENTARIO;
        int yInicial = Y_INVENTARIO;

        // inventario principal del jugador: 3 filas de 9
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Indexes 9 to 35 are the main inventory; indexes 0 to 8 are the hotbar, placed 58
                // pixels lower.
                addSlot(new Slot(inventario, col + fila * 9 + 9, xInicial + col * 18, yInicial + fila * 18));
            }
        }

        // barra rapida
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventario, i, xInicial + i * 18, yInicial + 58));
        }

        // para que la barra de energia, el avance y el estado se vean en vivo
        addDataSlots(datos);
    }

    // ---- lecturas para la pantalla ----
    public float energia() { return datos.get(0) / 1000f; }
    public float avance() { return datos.get(1) / 1000f; }
    public int estado() { return datos.get(2); }   // 0 parado 1 trabajando 2 pulso
    public int tier() { return datos.get(3); }
    public int cosasDentro() { return datos.get(4); }
    public int salida() { return datos.get(5); }
    /** Estado Os para el HUD del cliente (parada/volumen/intake). */
    public int estadoOsPack() { return datos.get(6); }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack pila = slot.getItem();
        ItemStack original = pila.copy();
        // las 5 ranuras de produccion son los 5 primeros; todo lo demás es su inventario.
        int firstMachine = 0;
        // Slots 0 to 4 belong to the machine, with 4 as the output. The shift-click target range
        // excludes the output slot because the end index is exclusive.
        int lastMachine = CompactadorBE.ENTRADAS;

        if (indice <= lastMachine) {
            // de la maquina al inventario del jugador.
            if (!moveItemStackTo(pila, lastMachine + 1, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // con las ranuras de produccion ocultas el shift+clic no tiene donde caer.
            if (!mostrarRanurasProduccion || !moveItemStackTo(pila, firstMachine, lastMachine, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (pila.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override public BlockPos posicionMaquina() { return compactador.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        // 100.0 is the square of a 10-block distance.
        return !compactador.isRemoved()
                && jugador.distanceToSqr(compactador.getBlockPos().getCenter()) <= 100.0
                && MenuDeMaquina.puedeSeguir(jugador, compactador);
    }
}
