package com.velnevex.celestech.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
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

import org.jetbrains.annotations.Nullable;

/** El menú del generador: sus ranuras y los datos que muestra (energía, estado, astro, producción...). */
public class GeneradorMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int X_CELDA = 205;
    public static final int Y_CELDA = 33;
    /** En el motor de Penrose la celda se corre a la izquierda para dejar sitio a la materia. */
    public static final int X_CELDA_PENROSE = 180;
    public static final int X_MATERIA = 205;
    public static final int Y_MATERIA = 33;
    public static final int X_SALIDA = 230;
    public static final int Y_SALIDA = 33;
    public static final int X_EXOTICA = 13;
    public static final int Y_EXOTICA = 113;
    public static final int X_CORONA = 13;
    public static final int Y_CORONA = 31;
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final GeneradorBE generador;
    private final ContainerData datos;
    /** Cuántas ranuras son de la máquina; las siguientes son del jugador. */
    private final int propias;

    /** La x de la ranura de la celda según la familia. */
    public static int xCelda(FamiliaAstro familia) {
        return familia.necesitaMateria() ? X_CELDA_PENROSE : X_CELDA;
    }

    /** Si se muestran las ranuras de la máquina; ocultas, el shift+clic desde el inventario no mueve nada. */
    public boolean mostrarRanurasProduccion = true;

    /** Lado cliente: la máquina sale de la posición que llega en el búfer. */
    public GeneradorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the position from the buffer in the same order the server writes it. The 16 data
        // slots must match the indices read below.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), GeneradorBE.class),
                new SimpleContainerData(16));
    }

    public GeneradorMenu(int id, Inventory inv, GeneradorBE generador, ContainerData datos) {
        super(ModMenus.GENERADOR.get(), id);
        this.generador = generador;
        this.datos = datos;

        // Slot 0: la celda.
        addSlot(new SlotMaquinaOs(generador.inventario(), 0, xCelda(generador.familia()), Y_CELDA, () -> mostrarRanurasProduccion));
        // Slot 1: la materia (solo el agujero negro).
        if (generador.familia().necesitaMateria()) {
            // The menu indices 1, 2, 3 and 4 only line up with the inventory ones when all four
            // exist, which happens only in the Penrose engine. quickMoveStack depends on that.
            addSlot(new SlotMaquinaOs(generador.inventario(), 1, X_MATERIA, Y_MATERIA, () -> mostrarRanurasProduccion));
        }
        // Slot 2: la salida (solo el agujero negro).
        if (generador.familia().necesitaMateria()) {
            addSlot(new SlotMaquinaOs(generador.inventario(), 2, X_SALIDA, Y_SALIDA, () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false; // solo de salida
                }
            });
        }
        // Slots 3 y 4: la exótica (solo de salida) y la corona (solo el agujero negro).
        if (generador.familia().necesitaMateria()) {
            addSlot(new SlotMaquinaOs(generador.inventario(), 3, X_EXOTICA, Y_EXOTICA, () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
            addSlot(new SlotMaquinaOs(generador.inventario(), 4, X_EXOTICA, Y_EXOTICA - 82, () -> mostrarRanurasProduccion) {
                // Checked when taking the corona, so it reflects the state at that moment rather
                // than when the menu was opened.
                @Override
                public boolean mayPickup(Player jugador) {
                    // La corona no se puede sacar mientras el generador produce.
                    return !generador.estado().produce();
                }
            });
        }
        // Las del jugador.
        int hot = Y_INVENTARIO + 58;
        // The machine slots end here. Without a Penrose engine it is 1; otherwise 5.
        propias = slots.size();
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the three main rows; 0–8 are the hotbar.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, hot));
        }

        // Syncs the 16 values to the client.
        addDataSlots(datos);
    }

    public FamiliaAstro familia() {
        return generador.familia();
    }

    public float energia() {
        // Energy arrives in thousandths: 1500 displays as 1.5.
        return datos.get(0) / 1000f;
    }

    public EstadoGenerador estado() {
        EstadoGenerador[] todos = EstadoGenerador.values();
        // floorMod avoids an exception if an out-of-range value arrives, even a negative one.
        return todos[Math.floorMod(datos.get(1), todos.length)];
    }

    @Nullable
    public TipoAstro astro() {
        // Index shifted by one so 0 can mean no star. 3 is TipoAstro.values()[2].
        int i = datos.get(2) - 1; // 0 = sin astro
        return i >= 0 && i < TipoAstro.values().length ? TipoAstro.values()[i] : null;
    }

    public int tier() {
        return datos.get(3);
    }

    public int produccion() {
        // Production is split into two data slots and joined here.
        return DatosMenu.unir(datos.get(4), datos.get(5));
    }

    public int energiaGuardada() {
        return DatosMenu.unir(datos.get(6), datos.get(7));
    }

    public int segundosMateria() {
        return datos.get(8);
    }

    public boolean evento() {
        return datos.get(9) != 0;
    }

    public int estadoOsPack() {
        return datos.get(10);
    }

    public int tragadas() {
        return datos.get(11);
    }

    public float vida() {
        return datos.get(12) / 1000f;
    }

    public int segundosDeVida() {
        return DatosMenu.unir(datos.get(13), datos.get(14));
    }

    public boolean muriendo() {
        return datos.get(15) != 0;
    }

    /** Shift+clic: de la máquina al inventario, o del inventario a su ranura de la máquina. */
    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        // Respects mayPickup, so the corona is not moved while the generator is producing.
        if (!slot.hasItem() || !slot.mayPickup(jugador)) {
            return ItemStack.EMPTY;
        }
        ItemStack pila = slot.getItem();
        ItemStack copia = pila.copy();

        if (indice < propias) { // de la máquina al inventario
            // From the machine it fills the inventory starting at the end (the hotbar first).
            if (!moveItemStackTo(pila, propias, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!mostrarRanurasProduccion) {
            return ItemStack.EMPTY; // con las ranuras ocultas no se mueve nada
        } else if (pila.getItem() instanceof CeldaContencionItem) {
            if (!moveItemStackTo(pila, 0, 1, false)) { // a la celda
                return ItemStack.EMPTY;
            }
        } else if (propias > 1 && pila.is(ModItems.CORONA_CUASAR.get())) {
            if (!moveItemStackTo(pila, 4, 5, false)) { // a la corona
                return ItemStack.EMPTY;
            }
        } else if (propias > 1) {
            // Anything that is neither a cell nor a corona is sent to the matter slot, without
            // checking whether it is valid matter.
            if (!moveItemStackTo(pila, 1, 2, false)) { // a la ranura de materia
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        if (pila.isEmpty()) {
            // setByPlayer empties the slot and notifies the change.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return generador.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, generador);
    }
}
