package com.velnevex.celestech.forja;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.CeldaContencionItem;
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
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menú de la forja Celestech.
 *
 * <p>Slots (indices):</p>
 * <ul>
 *   <li>0 → núcleo de nebulosa</li>
 *   <li>1 → celda de contención</li>
 *   <li>2..28 → inventario del jugador (3x9)</li>
 *   <li>29..37 → hotbar</li>
 * </ul>
 *
 * <p>Los datos sincronizados (vía <code>ContainerData</code>) son:
 * index 0 = energía × 1000, index 1 = progreso × 1000, index 2 = ordinal
 * del {@link EstadoForja}, index 3 = ordinal del {@link TipoAstro} + 1
 * (0 = ningún astro), index 4 = tier, index 5 = restante, index 6 = ticks
 * en el estado, index 7 = consumo, index 8 = estado del OS.</p>
 *
 * @see ForjaBE
 */
public class ForjaMenu extends AbstractContainerMenu implements MenuDeMaquina {

        /** Posición de la ranura del núcleo. */
        public static final int X_NUCLEO = 211;
        public static final int Y_NUCLEO = 33;
        /** Posición de la ranura de la celda. */
        public static final int X_CELDA = 268;
        public static final int Y_CELDA = 33;

        public static final int X_INVENTARIO = 69;
        public static final int Y_INVENTARIO = 176;

        /** Número de datos sincronizados. */
        public static final int DATOS = 9;

        public final ForjaBE forja;
        private final ContainerData datos;

        /** Con {@code false} se ocultan las ranuras de la máquina y el shift-click no mueve nada hacia ella. */
        public boolean mostrarRanurasProduccion = true;

        public ForjaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
                // The client side reads the block position from the buffer and uses an empty data
                // array of DATOS entries that the server later fills.
                this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), ForjaBE.class),
                                new SimpleContainerData(DATOS));
        }

        public ForjaMenu(int id, Inventory inv, ForjaBE forja, ContainerData datos) {
                super(ModMenus.FORJA.get(), id);
                this.forja = forja;
                this.datos = datos;

                // Slot 0 cannot be taken out while the forge is FORJANDO, and that includes
                // shift-click, since quickMoveStack checks mayPickup.
                addSlot(new SlotMaquinaOs(forja.inventario(), 0, X_NUCLEO, Y_NUCLEO, () -> mostrarRanurasProduccion) {
                        @Override
                        public boolean mayPickup(Player jugador) {
                                return estado() != EstadoForja.FORJANDO;
                        }
                });
                addSlot(new SlotMaquinaOs(forja.inventario(), 1, X_CELDA, Y_CELDA, () -> mostrarRanurasProduccion));

                // Player slot index col + fila * 9 + 9 skips the hotbar (0..8), so the rows go to
                // inventory 9..35 and menu slots 2..28.
                for (int fila = 0; fila < 3; fila++) {
                        for (int col = 0; col < 9; col++) {
                                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18,
                                                Y_INVENTARIO + fila * 18));
                        }
                }
                for (int col = 0; col < 9; col++) {
                        // The hotbar sits 58 pixels below the first row: three rows of 18 plus a
                        // 4-pixel gap.
                        addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
                }

                // DATOS must match the number of values the server ContainerData sends, or the
                // indices read below go out of step.
                addDataSlots(datos);
        }

        /** Energía de la forja, del 0 al 1. */
        public float energia() {
                return datos.get(0) / 1000.0f;
        }

        /** Progreso de la forja, del 0 al 1. */
        public float progreso() {
                return datos.get(1) / 1000.0f;
        }

        /** Estado actual de la forja. */
        public EstadoForja estado() {
                // floorMod keeps the index in range even if a negative or out-of-range value
                // arrives, such as 5 becoming INACTIVA with 4 states.
                return EstadoForja.values()[Math.floorMod(datos.get(2), EstadoForja.values().length)];
        }

        /** Astro cargado; se envía su ordinal + 1 porque el 0 significa que no hay ninguno. */
        @Nullable
        public TipoAstro astro() {
                // Any value of 0 or out of range gives null, never an exception.
                int indice = datos.get(3) - 1;
                return indice >= 0 && indice < TipoAstro.values().length ? TipoAstro.values()[indice] : null;
        }

        /** Tier de la forja. */
        public int tier() {
                return datos.get(4);
        }

        // Resto de datos sincronizados para la pantalla.
        public int restante() {
                return datos.get(5);
        }

        public int ticksEstado() {
                return datos.get(6);
        }

        public int consumo() {
                return datos.get(7);
        }

        public int estadoOsPack() {
                return datos.get(8);
        }

        @Override
        public ItemStack quickMoveStack(Player jugador, int indice) {
                Slot slot = slots.get(indice);
                if (!slot.hasItem() || !slot.mayPickup(jugador)) {
                        return ItemStack.EMPTY;
                }
                ItemStack stack = slot.getItem();
                ItemStack copia = stack.copy();

                // Indices 0 and 1 are the machine slots; everything from 2 onwards belongs to the
                // player.
                if (indice < 2) {
                        // De máquina al inventario
                        if (!moveItemStackTo(stack, 2, slots.size(), true)) {
                                return ItemStack.EMPTY;
                        }
                } else {
                        // With the slots hidden, nothing moves towards the machine; only taking
                        // items out is still allowed.
                        if (!mostrarRanurasProduccion) {
                                return ItemStack.EMPTY;
                        }
                        // Del inventario a máquina
                        if (stack.is(ModItems.NUCLEO_NEBULOSA.get())) {
                                if (!moveItemStackTo(stack, 0, 1, false))
                                        return ItemStack.EMPTY;
                        } else if (stack.getItem() instanceof CeldaContencionItem) {
                                if (!moveItemStackTo(stack, 1, 2, false))
                                        return ItemStack.EMPTY;
                        } else {
                                return ItemStack.EMPTY;
                        }
                }

                // The stack is changed in place by moveItemStackTo; if it is left empty the slot
                // must be emptied explicitly.
                if (stack.isEmpty()) {
                        slot.setByPlayer(ItemStack.EMPTY);
                } else {
                        slot.setChanged();
                }
                // Returning the non-empty copy makes the caller repeat the shift-click until
                // nothing moves.
                return copia;
        }

        @Override
        public BlockPos posicionMaquina() {
                return forja.getBlockPos();
        }

        @Override
        public boolean stillValid(Player jugador) {
                return MenuDeMaquina.valida(jugador, forja);
        }
}
