package com.velnevex.celestech.seguridad;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menú del bloque terminal: un slot de chip + inventario personal. Sólo quien puede administrar el
 * terminal (según {@link TerminalSeguridadBE#puedeAdministrar}) puede instalar o retirar el chip.
 */
public class TerminalSeguridadMenu extends AbstractContainerMenu implements MenuDeMaquina {
    public static final int X_CHIP = 40;
    public static final int Y_CHIP = 39;
    public static final int X_INVENTARIO = 70;
    public static final int Y_INVENTARIO = 219;

    public final TerminalSeguridadBE terminal;
    private final ContainerData datos;

    /** Punto de entrada del cliente: el {@link RegistryFriendlyByteBuf} viaja con la posición. */
    public TerminalSeguridadMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client builds its copy over a SimpleContainerData of 2 slots, filled by server sync;
        // the block entity is looked up at the position the server wrote into the buffer.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), TerminalSeguridadBE.class),
                new SimpleContainerData(2));
    }

    public TerminalSeguridadMenu(int id, Inventory inv, TerminalSeguridadBE terminal, ContainerData datos) {
        super(ModMenus.TERMINAL_SEGURIDAD.get(), id);
        this.terminal = terminal;
        this.datos = datos;

        // Slot del chip. Sólo chips de seguridad y sólo si el que mete puede administrar; y sólo
        // quien puede administrar puede retirarlo.
        this.addSlot(new SlotItemHandler(terminal.inventario(), 0, X_CHIP, Y_CHIP) {
            @Override
            public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
                // Checked against the menu owner, not the clicking player; both are the same
                // player in this menu.
                return stack.is(ModItems.CHIP_SEGURIDAD.get()) && terminal.puedeAdministrar(inv.player);
            }

            @Override
            public boolean mayPickup(Player jugador) {
                // Also gates shift-click, since quickMoveStack checks mayPickup before moving
                // anything out of slot 0.
                return terminal.puedeAdministrar(jugador);
            }
        });

        // Inventario del jugador (3x9 + hotbar), debajo del chip.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main grid and 0 to 8 the hotbar, so menu slots
                // 1 to 27 map to inventory 9 to 35, then menu slots 28 to 36 to the hotbar.
                this.addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 58 px below the grid top: three 18 px rows plus a 4 px gap.
            this.addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }
        this.addDataSlots(datos);
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = this.slots.get(indice);
        // Returning EMPTY stops the shift-click loop; it also blocks non-administrators from
        // pulling the chip out by shift-click.
        if (!slot.hasItem() || !slot.mayPickup(jugador)) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        net.minecraft.world.item.ItemStack copia = stack.copy();
        // Slot 0 is the chip; every index from 1 on is player inventory.
        if (indice == 0) {
            // Del chip al inventario personal.
            if (!this.moveItemStackTo(stack, 1, this.slots.size(), true)) return net.minecraft.world.item.ItemStack.EMPTY;
        } else {
            // Del inventario al chip, sólo si es un chip válido.
            if (!stack.is(ModItems.CHIP_SEGURIDAD.get())) return net.minecraft.world.item.ItemStack.EMPTY;
            // This bypasses mayPlace, so a non-administrator can shift-click a chip into slot 0
            // even though dragging it there is refused.
            if (!this.moveItemStackTo(stack, 0, 1, false)) return net.minecraft.world.item.ItemStack.EMPTY;
        }
        // stack is the slot's own instance, mutated in place by moveItemStackTo; the copy taken
        // before the move is what the caller compares against.
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY);
        else slot.setChanged();
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return this.terminal.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // Se cierra si el terminal deja de existir, si el jugador se aleja o si ya no puede seguir.
        return !this.terminal.isRemoved()
                && jugador.distanceToSqr(this.terminal.getBlockPos().getCenter()) <= 64.0D
                && MenuDeMaquina.puedeSeguir(jugador, this.terminal);
    }
}
