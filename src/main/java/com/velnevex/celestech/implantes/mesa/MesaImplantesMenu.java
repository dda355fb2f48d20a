/*
 * Container menu for the implant table. It binds ten slots over the table's item handler: nine
 * inputs in a 3x3 grid and an output at index 9 that players can take from but not insert into.
 * These are followed by the 27 main and 9 hotbar slots of the player inventory. Twelve integers
 * are synced through ContainerData and decoded by the accessors for the screen. The buffer
 * constructor reads the table's position to find it and starts from an empty
 * SimpleContainerData(12) that synchronisation fills. quickMoveStack depends on indices 0–9 being
 * the table's slots.
 */
package com.velnevex.celestech.implantes.mesa;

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

/** Contenedor de la mesa: 9 ranuras de operación, salida y el inventario. */
public class MesaImplantesMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int ANCHO = 320, ALTO = 266;

    // Disposición de los slots, compartida con la pantalla (coordenadas de la ventana).
    public static final int X_ENTRADAS = 104, Y_ENTRADAS = 56, PASO = 20; // 3x3
    public static final int X_SALIDA = 190, Y_SALIDA = 76;
    public static final int X_INVENTARIO = 79, Y_INVENTARIO = 186;

    /**
     * Shared by every slot's isActive override, the player inventory included. Calling
     * activarRanuras(false) therefore hides and disables all 46 slots at once.
     */
    private boolean ranurasActivas = true;

    public void activarRanuras(boolean activas) {
        ranurasActivas = activas;
    }

    public final MesaImplantesBE mesa;
    private final ContainerData datos;

    public MesaImplantesMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The size 12 matches the data indices 0–11 read by the accessors below, so every get
        // stays in range.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), MesaImplantesBE.class), new SimpleContainerData(12));
    }

    public MesaImplantesMenu(int id, Inventory inv, MesaImplantesBE mesa, ContainerData datos) {
        super(ModMenus.MESA_IMPLANTES.get(), id);
        this.mesa = mesa;
        this.datos = datos;

        // Grid position for input i: for example, i = 4 gives x = 104 + 1·20 = 124 and y = 56 +
        // 1·20 = 76, the centre of the 3x3 block.
        for (int i = 0; i < 9; i++) {
            addSlot(new SlotItemHandler(mesa.inventario(), i,
                    X_ENTRADAS + (i % 3) * PASO, Y_ENTRADAS + (i / 3) * PASO) {
                @Override
                public boolean isActive() {
                    return ranurasActivas;
                }
            });
        }
        // The output slot has mayPlace false, so items can only be taken out of it. quickMoveStack
        // also never targets it.
        addSlot(new SlotItemHandler(mesa.inventario(), 9, X_SALIDA, Y_SALIDA) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean isActive() {
                return ranurasActivas;
            }
        });
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices run from 9 to 35. For example, row 1, column 0 is index
                // 18, drawn at y = 186 + 18 = 204.
                addSlot(inventario(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0–8 sit at y = 186 + 58 = 244. That leaves a 4-pixel gap below the
            // third row, which ends at 222 + 18 = 240.
            addSlot(inventario(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        // Registers the twelve values for container synchronisation; the accessors below read the
        // client's copy.
        addDataSlots(datos);
    }

    private Slot inventario(Inventory inv, int indice, int x, int y) {
        return new Slot(inv, indice, x, y) {
            @Override
            public boolean isActive() {
                return ranurasActivas;
            }
        };
    }

    // Lectura de los datos sincronizados del menú.

    public float energia() { return datos.get(0) / 1000f; }
    /**
     * floorMod keeps any synced value, even a negative or oversized one, inside the enum. For
     * example, −1 maps to the last state.
     */
    public EstadoMesa estado() { return EstadoMesa.values()[Math.floorMod(datos.get(1), EstadoMesa.values().length)]; }
    /**
     * Progress is sent as thousandths, so a synced 500 becomes 0.5.
     */
    public float progreso() { return datos.get(2) / 1000f; }
    public int pausa() { return datos.get(3); }
    public boolean repetir() { return datos.get(4) != 0; }
    /**
     * Clamped to at least 1, so a 0 received before the first sync still reads as tier 1.
     */
    public int tier() { return Math.max(1, datos.get(5)); }
    public int duracion() { return datos.get(6); }
    public int consumo() { return datos.get(7); }
    /**
     * One value is spread across indices 8 and 9, and DatosMenu.unir rebuilds it from the pair.
     */
    public int energiaGuardada() { return DatosMenu.unir(datos.get(8), datos.get(9)); }

    public int hechas() { return datos.get(10); }
    public int seleccion() { return datos.get(11); }
    /** true si hay una operación con duración en curso. */
    public boolean fabricando() { return duracion() > 0; }

    /**
     * Shift-click. Stacks in the table's ten slots go to the player slots, filled from the end
     * (hotbar first) because reverse is true. Player stacks go only into inputs 0–8, never the
     * output. Returning EMPTY tells the caller nothing moved; otherwise the copy of the original
     * stack is returned.
     */
    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();

        int propias = 10; // 9 entradas + salida
        if (indice < propias) {
            if (!moveItemStackTo(stack, propias, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 9, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer; a partly moved stack only needs
        // setChanged so the handler records the smaller count.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return mesa.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, mesa);
    }
}
