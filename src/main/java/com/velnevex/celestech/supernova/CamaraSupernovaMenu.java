/*
 * Builds the container for the supernova chamber. Slots are added in a fixed index order: star 0,
 * cell 1, coil 2, the five ejection slots 3 to 7, then the 36 player slots. quickMoveStack relies
 * on that order. The getters decode eleven synced integers from ContainerData. The pickup rules of
 * the star and cell slots read estado() from that same data. Every machine slot shows only while
 * mostrarRanurasProduccion is true.
 */
package com.velnevex.celestech.supernova;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.registro.ModComponentes;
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
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menú de la cámara de supernova: estrella, celda, bobina, la columna de eyecciones y el inventario
 * del jugador.
 */
public class CamaraSupernovaMenu extends AbstractContainerMenu implements MenuDeMaquina {

    // Ranuras del menú: 0 estrella, 1 celda, 2 bobina; 3-7 eyecciones; desde 8, las del jugador.
    public static final int X_ESTRELLA = 168;
    public static final int Y_ESTRELLA = 33;

    public static final int X_CELDA = 213;
    public static final int Y_CELDA = 33;

    public static final int X_BOBINA = 243;
    public static final int Y_BOBINA = 33;

    public static final int X_EYECCIONES = 13;
    public static final int Y_EYECCIONES = 30;
    public static final int PASO_EYECCIONES = 19;

    /**
     * Three machine slots plus five ejection slots make 8. This index must move if machine slots
     * are added or removed.
     */
    public static final int PRIMERA_DEL_JUGADOR = 8;
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final CamaraSupernovaBE camara;
    private final ContainerData datos;

    /**
     * Si {@code false}, las ranuras de la máquina se ocultan y no admiten shift-clic hacia ellas.
     */
    public boolean mostrarRanurasProduccion = true;

    public CamaraSupernovaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client side reads the block position that the server wrote into the buffer. It
        // starts with eleven zeroed values that addDataSlots sync later. The size 11 must cover
        // indices 0 to 10 used by the getters.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), CamaraSupernovaBE.class),
            new SimpleContainerData(11));
    }

    public CamaraSupernovaMenu(int id, Inventory inv, CamaraSupernovaBE camara, ContainerData datos) {
        super(ModMenus.CAMARA_SUPERNOVA.get(), id);
        this.camara = camara;
        this.datos = datos;

        addSlot(new SlotMaquinaOs(camara.inventario(), 0, X_ESTRELLA, Y_ESTRELLA,
            () -> mostrarRanurasProduccion) {
            // The star slot allows pickup whenever the chamber is INACTIVA or the stack carries no
            // ASTRO component.
            @Override
            public boolean mayPickup(Player jugador) {
                // Una celda con astro solo sale con la cámara inactiva.
                return estado() == EstadoCamara.INACTIVA || !getItem().has(ModComponentes.ASTRO.get());
            }
        });
        addSlot(new SlotMaquinaOs(camara.inventario(), 1, X_CELDA, Y_CELDA, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPickup(Player jugador) {
                // The cell stays locked during SELLANDO, COLAPSO and ESTALLIDO.
                return !estado().sellada(); // con la cámara sellada, no se saca
            }
        });
        addSlot(new SlotMaquinaOs(camara.inventario(), 2, X_BOBINA, Y_BOBINA, () -> mostrarRanurasProduccion));

        for (int i = 0; i < 5; i++) {
            // Slot i maps to index i of eyecciones() and stacks downward. For example, i = 4 gives
            // y = 30 + 4 × 19 = 106.
            addSlot(new SlotMaquinaOs(camara.eyecciones(), i, X_EYECCIONES,
                Y_EYECCIONES + i * PASO_EYECCIONES, () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false; // solo de salida
                }
            });
        }

        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // The main inventory uses indices 9 to 35. Row 2, column 8 gives 8 + 18 + 9 = 35.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18,
                    Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar is indices 0 to 8, drawn 58 pixels below the first row: three rows of 18
            // plus a 4-pixel gap.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        addDataSlots(datos);
    }

    // --- Lectura del estado (lado cliente) ---

    public float energia() {
        // The energy, charge and gas values travel as integers scaled by 1000. A raw 2500 reads as
        // 2.5.
        return datos.get(0) / 1000f;
    }

    public float carga() {
        return datos.get(1) / 1000f;
    }

    public EstadoCamara estado() {
        // floorMod keeps any synced value inside the six phases. A value of -1 maps to index 5
        // (ABRIENDO) instead of throwing.
        return EstadoCamara.values()[Math.floorMod(datos.get(2),
            EstadoCamara.values().length)];
    }

    /** Estrella de la cámara, o {@code null} si no hay. */
    @Nullable
    public TipoAstro estrella() {
        return astro(datos.get(3));
    }

    /** Remanente, o {@code null} si no hay. */
    @Nullable
    public TipoAstro remanente() {
        return astro(datos.get(4));
    }

    /** 0 es ninguno; el resto, ordinal + 1. */
    @Nullable
    private static TipoAstro astro(int v) {
        int i = v - 1;
        // A value of 0 gives i = -1, which is null. A value of 1 gives the first TipoAstro. Values
        // past the enum also give null.
        return i >= 0 && i < TipoAstro.values().length ? TipoAstro.values()[i] : null;
    }

    public int ticksEstado() { return datos.get(5); }

    public float gas() { return datos.get(6) / 1000f; }

    public int tier() { return datos.get(7); }

    /** Energía que pide la estrella actual, en miles. */
    public int energiaNecesariaK() { return datos.get(8); }

    public boolean conBobina() { return datos.get(9) != 0; }

    public int estadoOsPack() { return datos.get(10); }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = this.slots.get(indice);
        // Checking mayPickup stops shift-clicks from pulling a star or cell out of a slot that is
        // locked by the current phase.
        if (!slot.hasItem() || !slot.mayPickup(jugador)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        if (indice < PRIMERA_DEL_JUGADOR) {
            // The reverse flag fills the player range from its last slot, so the hotbar is tried
            // before the main inventory.
            if (!moveItemStackTo(stack, PRIMERA_DEL_JUGADOR, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!mostrarRanurasProduccion) {
            // Con las ranuras ocultas no se introduce nada.
            return ItemStack.EMPTY;
        } else if (stack.is(ModItems.SUPERCONDUCTOR.get())) {
            // The end bound is exclusive, so a superconductor can go only into the coil slot,
            // index 2.
            if (!moveItemStackTo(stack, 2, 3, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof CeldaContencionItem) {
            // La celda con astro va a la ranura de la estrella; la vacía, a la de la celda.
            int destino = stack.has(ModComponentes.ASTRO.get()) ? 0 : 1;
            if (!moveItemStackTo(stack, destino, destino + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the stack in place. A fully moved stack clears the source slot,
        // and a partial move just marks the slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the pre-move copy signals that something moved. EMPTY means nothing did.
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return camara.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // The bound is a squared distance, so 100.0 allows up to 10 blocks from the block's
        // center.
        return !camara.isRemoved()
            && jugador.distanceToSqr(camara.getBlockPos().getCenter()) <= 100.0
            && MenuDeMaquina.puedeSeguir(jugador, camara);
    }
}
