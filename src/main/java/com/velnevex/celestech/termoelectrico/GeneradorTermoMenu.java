/*
 * Builds the container menu for the thermoelectric generator block entity. It holds two of the
 * machine's slots (fuel and an output-only remainder) and the player's inventory, and it exposes a
 * 14-value ContainerData through typed getters for the screen. The server fills the data, and
 * addDataSlots keeps the client copy in sync. Slot order fixes the indices that quickMoveStack
 * relies on: 0 is fuel, 1 is the remainder, 2–28 are the main inventory and 29–37 are the hotbar.
 */
package com.velnevex.celestech.termoelectrico;

import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.procesado.EstadoProcesado;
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

/** Interfaz de la central: ranura de combustible y ranura de resto arriba, inventario abajo.
 *  Datos sincronizados (ContainerData):
 *   0 energía, 1-2 energía FE, 3 estado, 4 producción, 5 carga, 6 fuente,
 *   7 hidrógeno, 8 oxígeno, 9-10 generado, 11 estado OS, 12-13 energía máxima FE. */
public class GeneradorTermoMenu extends AbstractContainerMenu implements MenuDeMaquina {
    public static final int X_COMBUSTIBLE = 20, Y_COMBUSTIBLE = 41;
    public static final int X_RESTO = 40, Y_RESTO = 41;
    public static final int X_INVENTARIO = 69, Y_INVENTARIO = 176;

    public final GeneradorTermoBE generador;
    private final ContainerData datos;
    /** Si es false, las ranuras propias de este menú quedan ocultas. */
    public boolean mostrarRanurasProduccion = true;

    /**
     * Client-side constructor. It reads the block position in the order the server wrote it and
     * resolves the block entity through MenuDeMaquina.maquinaEn. It starts with an empty
     * SimpleContainerData of 14 values that synchronisation then fills.
     */
    public GeneradorTermoMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), GeneradorTermoBE.class),
                new SimpleContainerData(14));
    }

    public GeneradorTermoMenu(int id, Inventory inv, GeneradorTermoBE generador, ContainerData datos) {
        super(ModMenus.GENERADOR_TERMO.get(), id);
        this.generador = generador;
        this.datos = datos;

        addSlot(new SlotMaquinaOs(generador.inventario(), 0, X_COMBUSTIBLE, Y_COMBUSTIBLE,
                () -> mostrarRanurasProduccion));
        // mayPlace returns false, so nothing can be inserted here, whether by hand or by
        // shift-click, and the slot only hands items out.
        addSlot(new SlotMaquinaOs(generador.inventario(), 1, X_RESTO, Y_RESTO, () -> mostrarRanurasProduccion) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        // Main inventory slots take inventory indices 9–35. For example, row 1, column 2 gives
        // index 2 + 9 + 9 = 20, placed at x 69 + 36 = 105 and y 176 + 18 = 194. The hotbar
        // (indices 0–8) goes 58 pixels below the first row.
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));

        addDataSlots(datos);
    }

    // --- Datos para la GUI ---
    public float energia() { return datos.get(0) / 1000f; }
    /**
     * Synced data slots travel to the client as 16-bit values, so larger figures such as this one
     * are split across two slots and recombined with DatosMenu.unir.
     */
    public int energiaFE() { return DatosMenu.unir(datos.get(1), datos.get(2)); }
    public EstadoProcesado estado() {
        int ordinal = datos.get(3);
        // floorMod keeps the index inside the enum even if the synced value is negative or too
        // large. For example, -1 maps to the last constant.
        return EstadoProcesado.values()[Math.floorMod(ordinal, EstadoProcesado.values().length)];
    }
    public int produccion() { return datos.get(4); }
    /**
     * Stored scaled by 1000, so a synced value of 1500 reads as 1.5.
     */
    public float carga() { return datos.get(5) / 1000f; }
    public int fuente() { return datos.get(6); }
    public int hidrogeno() { return datos.get(7); }
    public int oxigeno() { return datos.get(8); }
    public int generadoK() { return DatosMenu.unir(datos.get(9), datos.get(10)); }
    public int estadoOsPack() { return datos.get(11); }
    public int energiaMaxFE() { return DatosMenu.unir(datos.get(12), datos.get(13)); }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        if (indice < 2) {
            if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else if (GeneradorTermoBE.esCombustible(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        // A stack that moved completely leaves the slot emptied through setByPlayer. A partial
        // move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copia;
    }

    @Override public BlockPos posicionMaquina() { return generador.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        // The menu closes if the block entity is removed, if the player is more than 10 blocks
        // from its centre (100 is the squared distance), or if MenuDeMaquina.puedeSeguir refuses.
        return !generador.isRemoved()
                && jugador.distanceToSqr(generador.getBlockPos().getCenter()) <= 100.0
                && MenuDeMaquina.puedeSeguir(jugador, generador);
    }
}
