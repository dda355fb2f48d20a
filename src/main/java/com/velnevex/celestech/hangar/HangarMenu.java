package com.velnevex.celestech.hangar;

import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menú de {@link HangarBE}: módulos de bahía, drones, antena y el inventario del jugador.
 * Los slots del hangar se referencian por su posición en el handler del bloque.
 */
public class HangarMenu extends AbstractContainerMenu implements MenuDeMaquina {
    /** Ancho total del menú. */
    public static final int ANCHO = 300;
    /** Alto total del menú. */
    public static final int ALTO = 288;

    /** Esquina del inventario del jugador. */
    public static final int X_INVENTARIO = 70;
    public static final int Y_INVENTARIO = 206;
    /** Columnas y filas de las ranuras: una columna por bahía. */
    public static final int X_BAHIA = 8;
    /**
     * Bays are 72 apart but 68 wide, leaving a 4-pixel gap between columns.
     */
    public static final int PASO_BAHIA = 72;
    public static final int ANCHO_BAHIA = 68;
    public static final int Y_MODULO = 39;
    public static final int Y_DRON = 65;
    public static final int X_ANTENA = 13;
    public static final int Y_ANTENA = 139;

    /** Columna x de la ranura {@code q}: centrada en su bahía. */
    public static int xRanura(int q) {
        // Example: slot 2 sits at 8 + 2*72 + (68-16)/2 = 178; 16 is the slot icon width, so the
        // slot is centred in its 68-wide bay.
        return X_BAHIA + q * PASO_BAHIA + (ANCHO_BAHIA - 16) / 2;
    }

    public final HangarBE hangar;
    private final ContainerData datos;

    /** Constructor cliente. */
    public HangarMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client gets the position from the buffer and builds its own 12-value data;
        // addDataSlots then fills it from the server's values.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), HangarBE.class), new SimpleContainerData(12));
    }

    /** Constructor servidor. */
    public HangarMenu(int id, Inventory inv, HangarBE hangar, ContainerData datos) {
        super(ModMenus.HANGAR.get(), id);
        this.hangar = hangar;
        this.datos = datos;

        // Módulos de bahía.
        for (int q = 0; q < 4; q++)
            addSlot(new SlotItemHandler(hangar.inventario(), 0 + q, xRanura(q), Y_MODULO));
        // Drones de combate.
        for (int q = 0; q < 4; q++)
            addSlot(new SlotItemHandler(hangar.inventario(), 4 + q, xRanura(q), Y_DRON));
        // Antena.
        addSlot(new SlotItemHandler(hangar.inventario(), 8, X_ANTENA, Y_ANTENA));

        // Inventario del jugador.
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
        // The hotbar sits 4 pixels below the three main rows and uses inventory indices 0–8, which
        // is why the main rows start at index 9.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 3 * 18 + 4));

        // The data slots carry the twelve values read by the getters below: indices 0–7 plus four
        // bay states at 8–11.
        addDataSlots(datos);
    }

    /** Carga de energía, guardada en milésimas. */
    public float cargaEnergia() {
        return datos.get(0) / 1000f;
    }

    /** Energía en FE (partida en dos enteros). */
    public int energiaFE() {
        return DatosMenu.unir(datos.get(1), datos.get(2));
    }

    /** Capacidad del buffer, en FE. */
    public int capacidad() {
        return DatosMenu.unir(datos.get(3), datos.get(4));
    }

    /** Si la antena está activa. */
    public boolean antenaActiva() {
        return datos.get(5) != 0;
    }

    /** Número de blancos detectados. */
    public int blancos() {
        return datos.get(6);
    }

    /** Si el modo defensa está activo. */
    public boolean defensa() {
        return datos.get(7) != 0;
    }

    /** Estado de la bahía {@code i}. */
    public HangarBE.EstadoBahia estadoBahia(int i) {
        HangarBE.EstadoBahia[] todos = HangarBE.EstadoBahia.values();
        // floorMod keeps a stale or out-of-range synced value inside the enum instead of throwing.
        return todos[Math.floorMod(datos.get(8 + i), todos.length)];
    }

    /** Shift-clic. Índices del menú: 0–3 módulos, 4–7 drones, 8 antena,
     *  9–35 inventario, 36–44 hotbar. */
    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem())
            return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();

        // Menu indices below 9 are the hangar slots; the order in which slots were added in the
        // constructor fixes this boundary.
        if (indice < 9) {
            // Del hangar al inventario.
            if (!moveItemStackTo(stack, 9, slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            // Del inventario al hangar: al grupo de slots que corresponde según el objeto.
            int desde = stack.is(ModItems.MODULO_BAHIA.get()) ? 0
                    : stack.is(ModItems.DRON_COMBATE.get()) ? 4 : 8;
            // Anything that is neither a module nor a drone is offered to the antenna slot only (8
            // to 9); the slot itself decides whether it accepts it.
            int hasta = desde == 0 ? 4 : desde == 4 ? 8 : 9;
            if (!moveItemStackTo(stack, desde, hasta, false))
                return ItemStack.EMPTY;
        }

        // setByPlayer on an emptied slot lets the slot react to the removal; a partial move only
        // needs to be marked as changed.
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        // Returning the original copy tells the caller something moved; returning EMPTY above
        // stops repeated shift-click.
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return hangar.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // 100 is the squared distance, so the menu closes beyond 10 blocks from the block centre.
        return !hangar.isRemoved()
                && jugador.distanceToSqr(hangar.getBlockPos().getCenter()) <= 100
                && MenuDeMaquina.puedeSeguir(jugador, hangar);
    }
}
