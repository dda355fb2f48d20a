package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.item.BancoChipsItem;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menú del banco de chips de seguridad: ocho ranuras (dos filas de cuatro) para guardar chips,
 * con el inventario del jugador debajo.
 */
public class BancoChipsMenu extends AbstractContainerMenu {
    public static final int NUM_SLOTS_BANCO = 8;

    // Distribución pensada para que quepan ocho ranuras con el inventario debajo.
    public static final int X_SLOT_BASE = 37;
    public static final int Y_SLOT_BASE = 37;
    /** Separación entre columnas de ranuras del banco. */
    public static final int PASO_X = 70;
    /** Separación entre filas de ranuras del banco. */
    public static final int PASO_Y = 72;
    public static final int X_INVENTARIO = 70;
    public static final int Y_INVENTARIO = 169;

    /**
     * A stack limit of 1 in the container matches the per-slot limit, so no route can put two
     * chips in one slot.
     */
    private final SimpleContainer contenedorBanco = new SimpleContainer(NUM_SLOTS_BANCO) {
        @Override
        public int getMaxStackSize() {
            return 1; // un chip por ranura
        }
    };
    private final ItemStack bancoStack;

    /** Ranura del inventario donde está el banco: no se puede sacar mientras el menú siga abierto. */
    private final int slotBloqueado;

    /** Lado cliente: el buffer de datos trae el slot donde está la herramienta. */
    public BancoChipsMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, obtenerStackDesdeBuf(inv, buf), buf.readInt());
    }

    /** La referencia al slot viaja como índice del inventario principal, o como 40 para la mano secundaria. */
    private static ItemStack obtenerStackDesdeBuf(Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer is copied so this peek does not consume the int that the delegating
        // constructor reads next with buf.readInt().
        int slot = buf.copy().readInt();
        if (slot >= 0 && slot < inv.items.size()) {
            return inv.items.get(slot);
        }
        // Index 40 is the off-hand; any other value outside the main inventory falls back to the
        // main-hand item.
        if (slot == Inventory.SLOT_OFFHAND) {
            return inv.offhand.get(0);
        }
        return inv.player.getMainHandItem();
    }

    /** Copia los chips guardados en el stack del banco a las ranuras del contenedor. */
    public BancoChipsMenu(int id, Inventory inv, ItemStack bancoStack, int slotBloqueado) {
        super(ModMenus.BANCO_CHIPS.get(), id);
        this.bancoStack = bancoStack;
        this.slotBloqueado = slotBloqueado;
        // The copied chips detach the container from the list read out of the stack; the container
        // is written back only through guardarEnStack.
        NonNullList<ItemStack> chips = BancoChipsItem.leerChips(bancoStack);
        for (int i = 0; i < NUM_SLOTS_BANCO; i++) {
            contenedorBanco.setItem(i, chips.get(i).copy());
        }

        // Las ocho ranuras de chips del banco, en dos filas de cuatro.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                // Indices 0..7 go left to right and then down; with steps of 70 and 72 the second
                // row sits at y = 37 + 72 = 109.
                int index = col + row * 4;
                int x = X_SLOT_BASE + col * PASO_X;
                int y = Y_SLOT_BASE + row * PASO_Y;
                addSlot(new Slot(contenedorBanco, index, x, y) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return stack.is(ModItems.CHIP_SEGURIDAD.get());
                    }

                    @Override
                    public int getMaxStackSize() {
                        return 1;
                    }
                });
            }
        }
        // Inventario del jugador debajo: tres filas de nueve y la barra rápida.
        int xInv = X_INVENTARIO;
        int yInv = Y_INVENTARIO;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container indices 9..35 are the main inventory and 0..8 the hotbar, so comparing
                // with slotBloqueado uses the same numbering as the opening slot.
                int slotIndex = col + row * 9 + 9;
                // El banco no se puede mover mientras el menú sigue abierto: si cambiara de sitio,
                // el menú quedaría apuntando a otra ranura.
                addSlot(new Slot(inv, slotIndex, xInv + col * 18, yInv + row * 18) {
                    @Override
                    public boolean mayPickup(Player player) {
                        return slotIndex != slotBloqueado;
                    }
                });
            }
        }
        // The hotbar is 58 pixels below the top of the inventory: three rows of 18 plus a 4-pixel
        // gap.
        int yHotbar = Y_INVENTARIO + 58;
        for (int col = 0; col < 9; col++) {
            int slotIndex = col;
            addSlot(new Slot(inv, slotIndex, xInv + col * 18, yHotbar) {
                @Override
                public boolean mayPickup(Player player) {
                    return slotIndex != slotBloqueado;
                }
            });
        }
    }

    /** Pliega las ranuras del banco en el data component del stack. */
    private void guardarEnStack() {
        // If the stack vanished or was swapped for another item, nothing is written, so chips are
        // never saved onto a foreign item.
        if (bancoStack.isEmpty() || !bancoStack.is(ModItems.BANCO_CHIPS.get())) {
            return;
        }
        NonNullList<ItemStack> lista = NonNullList.withSize(NUM_SLOTS_BANCO, ItemStack.EMPTY);
        for (int i = 0; i < NUM_SLOTS_BANCO; i++) {
            lista.set(i, contenedorBanco.getItem(i).copy());
        }
        // Si nada cambió, no se reescribe el componente del stack.
        if (ItemStack.listMatches(lista, BancoChipsItem.leerChips(bancoStack))) {
            return;
        }
        BancoChipsItem.guardarChips(bancoStack, lista);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        // Saving on every change, on each broadcast and on close keeps the stack up to date even
        // if the menu closes unexpectedly.
        guardarEnStack();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        guardarEnStack();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        guardarEnStack();
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the referenced stack is still a chip bank; if it empties
        // or changes item, it closes.
        return !bancoStack.isEmpty() && bancoStack.is(ModItems.BANCO_CHIPS.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stackEnSlot = slot.getItem();
            itemstack = stackEnSlot.copy();
            // Indices below 8 are the bank; the rest belong to the player's inventory, filled from
            // the end towards the start.
            if (index < NUM_SLOTS_BANCO) {
                // Del banco hacia el inventario.
                if (!moveItemStackTo(stackEnSlot, NUM_SLOTS_BANCO, slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // Del inventario al banco, solo si es un chip.
                if (!stackEnSlot.is(ModItems.CHIP_SEGURIDAD.get())) {
                    return ItemStack.EMPTY;
                }
                if (!moveItemStackTo(stackEnSlot, 0, NUM_SLOTS_BANCO, false)) {
                    return ItemStack.EMPTY;
                }
            }
            if (stackEnSlot.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            guardarEnStack();
        }
        return itemstack;
    }
}
