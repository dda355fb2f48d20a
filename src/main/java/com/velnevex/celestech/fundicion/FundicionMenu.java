/*
 * Builds the fundición's container menu: fourteen machine slots, then the player's 27 inventory
 * slots and 9 hotbar slots, plus 30 synced integers that the screen reads through typed getters.
 * Machine slots are added so that each menu index equals its index in the fundición's item
 * handler, and quickMoveStack relies on this when it moves stacks by index range. Per-crucible
 * slots hide themselves through crisolVisible and the shared mostrarRanurasProduccion flag.
 * Shift-click checks the same flag and the usable crucible count. The client constructor reads the
 * block position from the buffer and starts with empty data that the server then fills.
 */
package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.item.CeldaContencionItem;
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
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menú de la fundición.
 *
 * <p>Ranuras de la máquina (índices del inventario de la fundición):</p>
 * <ol>
 *   <li><b>celda</b> (índice 0): celda de contención.</li>
 *   <li><b>entradas</b> (índices 1–4): una por crisol.</li>
 *   <li><b>aditivos</b> (10–13): una por crisol, junto a la entrada.</li>
 *   <li><b>salidas</b> (5–8): una por crisol, de sólo retirada.</li>
 *   <li><b>escoria</b> (9): sólo retirada.</li>
 * </ol>
 */
public class FundicionMenu extends AbstractContainerMenu implements MenuDeMaquina {

        public static final int X_CELDA = 16;
        public static final int Y_CELDA = 32;
        public static final int X_ESCORIA = 239;
        public static final int Y_ESCORIA = 80;

        public static final int X_ENTRADA = 94;
        public static final int X_ADITIVO = 112;
        public static final int X_SALIDA = 274;
        public static final int Y_TARJETA = 22;
        public static final int ALTO_TARJETA = 34;
        public static final int X_INVENTARIO = 69;
        public static final int Y_INVENTARIO = 176;

        /** Índices de la primera entrada y del primer aditivo en el inventario de la fundición. */
        public static final int MENU_ENTRADA = 1;
        public static final int MENU_ADITIVO = 10;

        public final FundicionBE fundicion;
        private final ContainerData datos;

        /** Número de ranuras de la máquina; las del jugador empiezan en este índice. */
        private static final int PROPIAS = 14;

        /** Con {@code false} se ocultan las ranuras de producción y el shift-click no mueve nada hacia ellas. */
        public boolean mostrarRanurasProduccion = true;

        /**
         * Client-side constructor; the 30 data values stay at zero until the server's values
         * arrive through addDataSlots.
         */
        public FundicionMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
                this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), FundicionBE.class),
                                new SimpleContainerData(30));
        }

        public FundicionMenu(int id, Inventory inv, FundicionBE fundicion, ContainerData datos) {
                super(ModMenus.FUNDICION.get(), id);
                this.fundicion = fundicion;
                this.datos = datos;

                // La celda no se puede retirar mientras la fundición trabaja.
                addSlot(new SlotMaquinaOs(fundicion.inventario(), 0, X_CELDA, Y_CELDA, () -> mostrarRanurasProduccion) {
                        @Override
                        public boolean mayPickup(Player jugador) {
                                // Reads the phase from the block entity itself, not from the
                                // synced value at data index 0.
                                return !fundicion.fase().trabajando();
                        }
                });
                // Crucible rows are ALTO_TARJETA apart, so crucible 2 sits at y = 22 + 2 × 34 + 2
                // = 92; each anonymous slot captures its own crucible number through the final
                // copy.
                for (int c = 0; c < 4; c++) {
                        final int crisol = c;
                        int y = Y_TARJETA + c * ALTO_TARJETA + 2;
                        addSlot(new SlotItemHandler(fundicion.inventario(), 1 + c, X_ENTRADA, y) {
                                @Override
                                public boolean isActive() {
                                        return mostrarRanurasProduccion && crisolVisible(crisol);
                                }
                        });
                }
                // Outputs use handler indices 5–8 at menu indices 5–8; mayPlace returning false
                // keeps both players and shift-click from inserting into them.
                for (int c = 0; c < 4; c++) {
                        final int crisol = c;
                        addSlot(new SlotItemHandler(fundicion.inventario(), 5 + c, X_SALIDA,
                                        Y_TARJETA + c * ALTO_TARJETA + 2) {
                                @Override
                                public boolean mayPlace(ItemStack stack) {
                                        return false;
                                }

                                @Override
                                public boolean isActive() {
                                        return mostrarRanurasProduccion && crisolVisible(crisol);
                                }
                        });
                }
                // Added after the outputs so that the slag slot lands at menu index 9, matching
                // handler index 9.
                addSlot(new SlotMaquinaOs(fundicion.inventario(), 9, X_ESCORIA, Y_ESCORIA, () -> mostrarRanurasProduccion) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                                return false;
                        }
                });
                // Additives come last among the machine slots, at menu indices 10–13, matching
                // MENU_ADITIVO.
                for (int c = 0; c < 4; c++) {
                        final int crisol = c;
                        addSlot(new SlotItemHandler(fundicion.inventario(), 10 + c, X_ADITIVO,
                                        Y_TARJETA + c * ALTO_TARJETA + 2) {
                                @Override
                                public boolean isActive() {
                                        return mostrarRanurasProduccion && crisolVisible(crisol);
                                }
                        });
                }

                // The player's main inventory uses inventory indices 9–35, row by row, at menu
                // indices 14–40; the hotbar (inventory 0–8) follows at 41–49, 58 pixels below the
                // first row.
                for (int fila = 0; fila < 3; fila++) {
                        for (int col = 0; col < 9; col++) {
                                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18,
                                                Y_INVENTARIO + fila * 18));
                        }
                }
                for (int col = 0; col < 9; col++) {
                        addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
                }

                // Registers the 30 values for syncing: 0 phase ordinal, 1 life × 1000, 2 tier, 3
                // repeat flag, 4 flare flag, 5–28 six values per crucible, 29 OS state.
                addDataSlots(datos);
        }

        /**
         * Un crisol se muestra si es usable (siempre al menos el primero)
         * o si aún tiene algo en sus ranuras.
         */
        public boolean crisolVisible(int crisol) {
                // Math.max keeps crucible 0 visible even when no crucible is usable. With 2
                // usable, crucibles 0 and 1 always show; crucible 2 shows only while its input
                // (1+2=3), additive (12) or output (7) slot holds something.
                if (crisol < Math.max(1, fundicion.crisolesUsables())) {
                        return true;
                }
                // Lo que quede en un crisol no usable tiene que poder sacarse.
                ItemStackHandler inv = fundicion.inventario();
                return !inv.getStackInSlot(1 + crisol).isEmpty()
                                || !inv.getStackInSlot(10 + crisol).isEmpty()
                                || !inv.getStackInSlot(5 + crisol).isEmpty();
        }

        public FaseFundicion fase() {
                // floorMod keeps any synced value a valid index: with six phases, a value of 7
                // maps to CARGA and -1 maps to DESCARGA.
                return FaseFundicion.values()[Math.floorMod(datos.get(0), FaseFundicion.values().length)];
        }

        /** La vida de la fundición, de 0 a 1. */
        public float vida() {
                return datos.get(1) / 1000f;
        }

        /** Tier de la fundición. */
        public int tier() {
                return datos.get(2);
        }

        /** Si el ciclo se repite. */
        public boolean repetir() {
                return datos.get(3) != 0;
        }

        /** Si hay llamarada. */
        public boolean llamarada() {
                return datos.get(4) != 0;
        }

        public int estadoOsPack() {
                return datos.get(29);
        }

        // Seis datos por crisol a partir del índice 5.
        private int dato(int crisol, int campo) {
                // Crucible c starts at index 5 + 6c, so crucible 3's last field (campo 5) is index
                // 28, just below the OS value at 29.
                return datos.get(5 + crisol * 6 + campo);
        }

        public float orbita(int crisol) {
                // Sent in tenths, so a value of 125 reads as orbit 12.5.
                return dato(crisol, 0) / 10f;
        }

        public float progreso(int crisol) {
                return dato(crisol, 1) / 1000f;
        }

        public int cargados(int crisol) {
                return dato(crisol, 2);
        }

        public int hechas(int crisol) {
                return dato(crisol, 3);
        }

        public ReglasFundicion.Estado estado(int crisol) {
                // Uses the same floorMod wrapping as fase(), over ReglasFundicion.Estado.
                return ReglasFundicion.Estado.values()[Math.floorMod(dato(crisol, 4), ReglasFundicion.Estado.values().length)];
        }

        public boolean listo(int crisol) {
                return dato(crisol, 5) != 0;
        }

        @Override
        public ItemStack quickMoveStack(Player jugador, int indice) {
                Slot slot = slots.get(indice);
                // mayPickup applies here too, so the cell cannot be shift-clicked out while the
                // phase is working.
                if (!slot.hasItem() || !slot.mayPickup(jugador)) {
                        return ItemStack.EMPTY;
                }
                ItemStack stack = slot.getItem();
                // The copy taken before moving is what the method returns; a non-empty result
                // tells the caller that something moved.
                ItemStack copia = stack.copy();

                // Machine slots empty into the player slots with the reverse flag set, so filling
                // starts from the hotbar end.
                if (indice < PROPIAS) {
                        // De las ranuras al inventario del jugador.
                        if (!moveItemStackTo(stack, PROPIAS, slots.size(), true)) {
                                return ItemStack.EMPTY;
                        }
                } else if (mostrarRanurasProduccion) {
                        if (stack.getItem() instanceof CeldaContencionItem) {
                                // La celda va a su ranura.
                                if (!moveItemStackTo(stack, 0, 1, false)) {
                                        return ItemStack.EMPTY;
                                }
                        } else {
                                // Primero a las entradas de los crisoles usables; si no cabe, a sus aditivos.
                                int usables = Math.max(1, fundicion.crisolesUsables());
                                // With 3 usable crucibles this tries the inputs at menu 1–3, then
                                // the additives at 10–12. moveItemStackTo returns true if any part
                                // moved, so a stack partly placed in the inputs is not offered to
                                // the additives in the same call.
                                if (!moveItemStackTo(stack, 1, 1 + usables, false)
                                                && !moveItemStackTo(stack, 10, 10 + usables, false)) {
                                        return ItemStack.EMPTY;
                                }
                        }
                } else {
                        // While the production slots are hidden, shift-clicks from the player side
                        // move nothing.
                        return ItemStack.EMPTY;
                }

                // A source stack that was fully moved is cleared through setByPlayer; a partial
                // move only marks the slot changed.
                if (stack.isEmpty()) {
                        slot.setByPlayer(ItemStack.EMPTY);
                } else {
                        slot.setChanged();
                }
                return copia;
        }

        @Override
        public BlockPos posicionMaquina() {
                return fundicion.getBlockPos();
        }

        @Override
        public boolean stillValid(Player jugador) {
                // The distance is squared, so the player must stay within 10 blocks of the block
                // centre.
                return !fundicion.isRemoved()
                                && jugador.distanceToSqr(fundicion.getBlockPos().getCenter()) <= 100
                                && MenuDeMaquina.puedeSeguir(jugador, fundicion);
        }
}
