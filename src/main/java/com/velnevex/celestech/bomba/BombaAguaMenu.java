package com.velnevex.celestech.bomba;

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

/**
 * Menú de la bomba de agua. Sin slots propios: solo el inventario del jugador
 * y los datos sincronizados de la bomba.
 */
public class BombaAguaMenu extends AbstractContainerMenu implements MenuDeMaquina {

    // === CALIBRACIÓN DEL INVENTARIO DEL JUGADOR (px dentro de la textura) ===
    /** X del slot izquierdo de la barra secundaria 3x9. */
    public static final int X_INVENTARIO = 69;
    /** Y superior de la barra secundaria 3x9. */
    public static final int Y_INVENTARIO = 176;

    public final BombaAguaBE bomba;
    private final ContainerData datos;

    // Constructor del cliente.
    public BombaAguaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client builds its own 10-slot data holder; it must match the server's slot count,
        // since addDataSlots syncs by index.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), BombaAguaBE.class),
                new SimpleContainerData(10));
    }

    // Constructor del servidor.
    public BombaAguaMenu(int id, Inventory inv, BombaAguaBE bomba, ContainerData datos) {
        super(ModMenus.BOMBA_AGUA.get(), id);
        this.bomba = bomba;
        this.datos = datos;

        // Sin slots propios: la bomba solo lee y enseña. Inventario del jugador.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 are the main grid, laid out on an 18 px pitch;
                // e.g. row 1, col 2 is index 20 at x = 69 + 36.
                addSlot(new Slot(inv, col + fila * 9 + 9,
                        X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar uses inventory indices 0..8 and sits 58 px below the top of the grid, leaving
            // a gap after the three rows.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        addDataSlots(datos);
    }

    // Energía, sincronizada en milésimas.
    public float energia() {
        return datos.get(0) / 1000.0F;
    }

    public int estado() {
        return datos.get(1);
    }

    /** Agua, repartida en dos ranuras de datos. */
    public int agua() {
        // Values above the 16-bit range a single data slot carries are split across slots 2 and 3
        // and joined here.
        return DatosMenu.unir(datos.get(2), datos.get(3));
    }

    /** Si hay agua. */
    public boolean hayAgua() {
        return datos.get(4) != 0;
    }

    /** Distancia hasta el agua, en décimas de bloque. */
    public int distanciaDecimas() {
        return datos.get(5);
    }

    /**
     * Slot 6 is not read by this menu; slot 7 holds the OS pack state.
     */
    public int estadoOsPack() {
        return datos.get(7);
    }

    // Energía del buffer en FE enteros, repartida en dos ranuras de datos.
    public int energiaFE() {
        // Slots 8 and 9 carry the FE buffer the same split way as water.
        return DatosMenu.unir(datos.get(8), datos.get(9));
    }

    public int energiaMaxFE() {
        // Read straight from the block entity rather than synced, so on the client it depends on
        // the block entity found at the position.
        return bomba.energia().getMaxEnergyStored();
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        // No own slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public BlockPos posicionMaquina() {
        return bomba.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, bomba);
    }
}
