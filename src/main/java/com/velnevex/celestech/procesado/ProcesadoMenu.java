package com.velnevex.celestech.procesado;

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

/** Interfaz de las máquinas de procesado: sus entradas y salidas arriba, inventario abajo.
 *  Datos sincronizados (ContainerData, ver {@link ProcesadoBE#DATOS}):
 *   0 energía, 1 estado, 2 progreso, 3 pausa, 4 calor, 5 calor pedido, 6 consumo,
 *   7-8 energía FE, 9 agua (argón en el horno), 10 hidrógeno, 11 oxígeno, 12 tier,
 *   13 duración, 14 hechas, 15-16 caras del SO, 17 estado del SO. */
public class ProcesadoMenu extends AbstractContainerMenu implements MenuDeMaquina {
    /**
     * The hotbar sits 58 px below the top row: three rows of 18 px plus a 4 px gap.
     */
    public static final int X_INVENTARIO = 69, Y_INVENTARIO = 176;

    public final ProcesadoBE maquina;
    private final ContainerData datos;
    /** Si es false, las ranuras propias de este menú quedan ocultas. */
    public boolean mostrarRanurasProduccion = true;

    /** Posición {x, y} de cada ranura de la máquina: primero las entradas, luego las salidas. */
    public static int[][] ranuras(TipoProcesado tipo) {
        int e = tipo.entradas(), s = tipo.salidas();
        int[][] r = new int[e + s][];
        // A single input is centred at y 52, and two go at 42 and 62. A single output goes at y
        // 43, and two at 32 and 54.
        for (int i = 0; i < e; i++) r[i] = new int[] {30, e == 1 ? 52 : 42 + 20 * i};
        for (int i = 0; i < s; i++) r[e + i] = new int[] {241, s == 1 ? 43 : 32 + 22 * i};
        return r;
    }

    /**
     * Reads only the position, in the order the server writes it into the buffer.
     */
    public ProcesadoMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side: the machine is found from the position the server wrote; the data slots
        // are filled by synchronization.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), ProcesadoBE.class),
                new SimpleContainerData(ProcesadoBE.DATOS));
    }

    public ProcesadoMenu(int id, Inventory inv, ProcesadoBE maquina, ContainerData datos) {
        super(ModMenus.PROCESADO.get(), id);
        this.maquina = maquina;
        this.datos = datos;

        // Slot order is machine slots first (same indices as its inventory), then 27 main slots,
        // then 9 hotbar slots. quickMoveStack relies on this order.
        int[][] r = ranuras(maquina.tipo());
        int entradas = maquina.tipo().entradas();
        for (int i = 0; i < r.length; i++) {
            if (i < entradas) {
                addSlot(new SlotMaquinaOs(maquina.inventario(), i, r[i][0], r[i][1], () -> mostrarRanurasProduccion));
            } else {
                // Outputs refuse manual placement; only the machine fills them.
                addSlot(new SlotMaquinaOs(maquina.inventario(), i, r[i][0], r[i][1], () -> mostrarRanurasProduccion) {
                    @Override public boolean mayPlace(ItemStack stack) { return false; }
                });
            }
        }
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));

        addDataSlots(datos);
    }

    public TipoProcesado tipo() { return maquina.tipo(); }

    // --- Datos para la GUI ---
    public float energia() { return datos.get(0) / 1000f; }
    public EstadoProcesado estado() {
        // floorMod keeps a bad or not-yet-synced value inside the enum; 0 before sync reads as
        // REPOSO.
        return EstadoProcesado.values()[Math.floorMod(datos.get(1), EstadoProcesado.values().length)];
    }
    /**
     * Scaled by 1000: a value of 500 means 0.5.
     */
    public float progreso() { return datos.get(2) / 1000f; }
    public int pausa() { return datos.get(3); }
    /** Calor del horno de 0 a 1. */
    public float calor() { return datos.get(4) / 1000f; }
    /** Calor que pide la receta, de 0 a 1 (0 si no pide). */
    public float requisitoCalor() { return datos.get(5) / 1000f; }
    public int consumo() { return datos.get(6); }
    /**
     * Each data slot syncs as 16 bits, so stored energy travels split over slots 7 and 8.
     */
    public int energiaGuardada() { return DatosMenu.unir(datos.get(7), datos.get(8)); }
    public int agua() { return datos.get(9); }
    public int hidrogeno() { return datos.get(10); }
    public int oxigeno() { return datos.get(11); }
    public int tier() { return datos.get(12); }
    public int duracion() { return datos.get(13); }
    public int hechas() { return datos.get(14); }
    public int estadoOsPack() { return datos.get(17); }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        int propias = tipo().entradas() + tipo().salidas();
        // From the machine to the player; from the player to the machine's inputs.
        if (indice < propias) {
            // Machine slots go to the player inventory, filled from the hotbar end first.
            if (!moveItemStackTo(stack, propias, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, tipo().entradas(), false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the original copy lets the caller repeat the move.
        return copia;
    }

    @Override public BlockPos posicionMaquina() { return maquina.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, maquina);
    }
}
