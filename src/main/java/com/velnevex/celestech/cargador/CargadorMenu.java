package com.velnevex.celestech.cargador;

import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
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
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * La GUI del cargador: cuatro ranuras en columna para ítems con energía y,
 * debajo, el inventario del jugador.
 *
 * Los valores (energía, estado del cuerpo, cargas, fase...) llegan por el
 * ContainerData que rellena el BlockEntity.
 *
 * Orden de índices fijo (lo usa el shift-click):
 *   0-3    ranuras del cargador (solo ítems con IEnergyStorage)
 *   4-30   área principal del inventario
 *   31-39  hotbar
 */
public class CargadorMenu extends AbstractContainerMenu implements MenuDeMaquina {
    /** Columna única de 4 ranuras a la izquierda, paso 18 px como Minecraft. */
    public static final int X_RANURAS = 15;
    public static final int Y_RANURAS = 65;
    public static final int PASO_RANURAS = 18;

    public static final int X_INVENTARIO = 54;
    public static final int Y_INVENTARIO = 170;

    public final CargadorBE cargador;
    private final ContainerData datos;

    /** Lado cliente: la posición del BE llega por el buffer. */
    public CargadorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // On the client the data starts at zero, sized to CargadorBE.DATOS, and is filled in by
        // synchronization from the server.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), CargadorBE.class),
                new SimpleContainerData(CargadorBE.DATOS));
    }

    public CargadorMenu(int id, Inventory inv, CargadorBE cargador, ContainerData datos) {
        super(ModMenus.CARGADOR.get(), id);
        this.cargador = cargador;
        this.datos = datos;

        // 0-3: las ranuras del cargador, en columna a la izquierda.
        for (int i = 0; i < CargadorBE.RANURAS; i++) {
            addSlot(new SlotItemHandler(cargador.ranuras(), i,
                    X_RANURAS, Y_RANURAS + i * PASO_RANURAS));
        }
        // 4-30: inventario principal.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // The +9 skips the hotbar: indices 9-35 of the player's inventory are the main
                // area.
                addSlot(new Slot(inv, col + fila * 9 + 9,
                        X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        // 31-39: hotbar.
        for (int col = 0; col < 9; col++) {
            // 58 = three rows of 18 plus a 4 px gap between the inventory and the hotbar.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        addDataSlots(datos);
    }

    /** Energía de la batería del cargador, 0.0-1.0 (para la barra). */
    public float energia() {
        return datos.get(0) / 1000.0f;
    }

    /** Energía exacta del búfer. */
    public int energiaExacta() {
        return DatosMenu.unir(datos.get(7), datos.get(8));
    }

    public int estadoCuerpo() {
        return datos.get(1);
    }

    public int ritmoCuerpo() {
        return datos.get(2);
    }

    public int ritmoHerramientas() {
        // Reads counting from the end so that it matches the last two suppliers in
        // CargadorBE.datos().
        return datos.get(CargadorBE.DATOS - 2);
    }

    public int fase() {
        return datos.get(CargadorBE.DATOS - 1);
    }

    /** Carga del ítem de la ranura {@code i}, 0.0-1.0; -1 si no hay ítem. */
    public float cargaRanura(int i) {
        // Loads occupy indices 3-6; a negative value means there is no item or no battery.
        int v = datos.get(3 + i);
        return v < 0 ? -1 : v / 1000.0f;
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot origen = slots.get(indice);
        if (origen == null || !origen.hasItem()) return ItemStack.EMPTY;
        ItemStack pila = origen.getItem();
        ItemStack copia = pila.copy();

        int ranurasDel = CargadorBE.RANURAS;
        // From the charger, the item goes to the player inventory starting from the end; from the
        // inventory, it goes only to the four charger slots, which accept only items with energy.
        if (indice < ranurasDel) {
            // Del cargador al inventario del jugador, que se llene de
            // detrás hacia delante (la hotbar se llena antes).
            if (!moveItemStackTo(pila, ranurasDel, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(pila, 0, ranurasDel, false)) {
            return ItemStack.EMPTY;
        }

        if (pila.isEmpty()) {
            // Emptying through setByPlayer notifies the change; if anything remains, setChanged
            // marks it.
            origen.setByPlayer(ItemStack.EMPTY);
        } else {
            origen.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return cargador.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return !cargador.isRemoved()
                && jugador.distanceToSqr(cargador.getBlockPos().getCenter()) <= 64.0
                && MenuDeMaquina.puedeSeguir(jugador, cargador);
    }
}
