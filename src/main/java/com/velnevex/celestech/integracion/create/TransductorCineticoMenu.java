package com.velnevex.celestech.integracion.create;

import com.velnevex.celestech.maquina.MenuDeMaquina;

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
 * Menú del {@link TransductorCineticoBE}: solo el inventario del jugador y los datos sincronizados
 * de la máquina.
 */
public class TransductorCineticoMenu extends AbstractContainerMenu implements MenuDeMaquina {

    /** Posición del inventario del jugador en la pantalla. */
    public static final int X_INVENTARIO = 14;
    /**
     * Same origin for the 27 main inventory slots and the hotbar, so both grids line up on the
     * screen texture.
     */
    public static final int Y_INVENTARIO = 92;

    /** Contenedor de datos de 11 índices; estrés y capacidad van partidos en dos índices cada uno. */
    public final TransductorCineticoBE transductor;
    /**
     * The menu reads machine values only through this container; it must have exactly 11 indices,
     * matching the client constructor.
     */
    private final ContainerData datos;

    /**
     * Client-side constructor: the buffer carries only the block position, and the data starts as
     * an empty 11-index container filled by sync.
     */
    public TransductorCineticoMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), TransductorCineticoBE.class),
                new SimpleContainerData(11));
    }

    /**
     * Server-side constructor, given the real block entity and its live data container.
     */
    public TransductorCineticoMenu(int id, Inventory inv, TransductorCineticoBE transductor, ContainerData datos) {
        super(IntegracionCreate.TRANSDUCTOR_MENU.get(), id);
        this.transductor = transductor;
        this.datos = datos;

        // Inventario del jugador abajo, y la barra rápida debajo.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main grid, three rows of nine, 18 pixels
                // apart.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 sit 58 pixels below the grid top: three rows of 18 plus a
            // 4-pixel gap.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }
        // Registered after the slots; from here on every index in datos is synced to the client.
        addDataSlots(datos);
    }

    // ---- Demultiplexado del contenedor de datos ----

    public float energia() { return datos.get(0) / 1000.0f; }
    /**
     * Raw synced integer, with no unit conversion.
     */
    public int estado() { return datos.get(1); }
    public int rpm() { return datos.get(2); }
    /** Estrés: las dos mitades de 15 bits se juntan en un entero. */
    public int estres() { return datos.get(3) | (datos.get(9) << 15); }
    /**
     * Same split as estres: low 15 bits in index 4, high part in index 10; e.g. 40000 is 7232 | (1
     * << 15).
     */
    public int capacidad() { return datos.get(4) | (datos.get(10) << 15); }
    public int gasto() { return datos.get(5); }
    public int marcha() { return datos.get(6); }
    public boolean encendido() { return datos.get(7) != 0; }
    /** Carga sincronizada en centésimas, devuelta como fracción. */
    public float carga() { return datos.get(8) / 100.0f; }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        // No shift-click transfer: with only player slots there is no destination, so it always
        // returns empty.
        return ItemStack.EMPTY;
    }

    @Override public BlockPos posicionMaquina() { return transductor.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        // Closes once the machine is gone or the player is over 8 blocks away (64 is the squared
        // distance).
        return !transductor.isRemoved()
                && jugador.distanceToSqr(transductor.getBlockPos().getCenter()) <= 64.0;
    }
}
