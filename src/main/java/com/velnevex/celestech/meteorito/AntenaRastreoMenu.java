/*
 * Builds the menu for the tracking antenna: slot 0 holds the telemetry cartridge, and slots 1 to
 * 36 mirror the player's main inventory and hotbar. The client constructor reads the machine
 * position from the buffer and gets seven local values, which addDataSlots fills from the server's
 * ContainerData. The read methods turn those synchronized integers into values for the GUI.
 */
package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.Block;

/**
 * Menú de la antena de rastreo: una ranura para el cartucho de telemetría más el
 * inventario del jugador, y lecturas de estado sincronizadas para la GUI.
 */
public class AntenaRastreoMenu extends AbstractContainerMenu implements MenuDeMaquina {
    public static final int X_CARTUCHO = 144;
    public static final int Y_CARTUCHO = 94;
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final AntenaRastreoBE antena;
    public final ContainerData datos;
    public boolean mostrarRanurasProduccion = true;

    public AntenaRastreoMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer must start with the BlockPos. Seven values are needed because the read
        // methods use indices 0 to 6.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), AntenaRastreoBE.class),
                new SimpleContainerData(7));
    }

    public AntenaRastreoMenu(int id, Inventory inv, AntenaRastreoBE antena, ContainerData datos) {
        super(ModMenus.ANTENA_RASTREO.get(), id);
        this.antena = antena;
        this.datos = datos;
        this.addDataSlots(datos);

        // Ranura del cartucho de telemetría.
        this.addSlot(new SlotMaquinaOs(antena.inventario(), 0, X_CARTUCHO, Y_CARTUCHO,
                () -> mostrarRanurasProduccion) {
            // The cartridge slot accepts only telemetry cartridges, so shift-clicking or dragging
            // cannot put any other item there.
            @Override
            public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
                return stack.is(ModItems.CARTUCHO_TELEMETRIA.get());
            }
        });

        // Inventario + hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.addSlot(new Slot(inv, col + row * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + row * 18));
        // The hotbar uses inventory indices 0 to 8. Its y offset of 58 places it below the three
        // rows at 0, 18 and 36, with a 4-pixel gap.
        for (int col = 0; col < 9; col++)
            this.addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
    }

    @Override
    public net.minecraft.core.BlockPos posicionMaquina() {
        return this.antena.getBlockPos();
    }

    // ─── Lecturas para leer status desde la GUI ──────────────────────────────
    public boolean tieneLluvia() { return this.datos.get(0) != 0 || GestorLluviaMeteoritos.esLluviaActivaCliente(); }
    public int objetivo()            { return this.datos.get(2); }
    public int progreso()             { return this.datos.get(3); }
    /**
     * Quality is sent as an integer in thousandths, so a synced value of 750 reads as 0.75.
     */
    public float calidad()            { return this.datos.get(4) / 1000f; }
    public int motivo()            { return this.datos.get(5); }
    /**
     * Also checks the real slot, so the GUI shows the cartridge even before value 1 has
     * synchronized.
     */
    public boolean tieneCartucho()         { return this.datos.get(1) != 0 || !this.antena.inventario().getStackInSlot(0).isEmpty(); }
    public int estadoOsPack()          { return this.datos.get(6); }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.antena.getBlockPos(), player, this.antena.getBlockState().getBlock());
    }

    private static boolean stillValid(net.minecraft.core.BlockPos pos, Player player, Block block) {
        // The limit of 64.0 is 8 blocks squared, measured from the block's center.
        return player.level().getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        net.minecraft.world.item.ItemStack itemstack = net.minecraft.world.item.ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            net.minecraft.world.item.ItemStack s = slot.getItem();
            itemstack = s.copy();
            // Slot 0 is the cartridge slot. Any other index belongs to the player's inventory.
            if (index == 0) { // ranura del cartucho -> inventario del jugador
                // Searching in reverse tries the last slots first, which are the hotbar slots 28
                // to 36.
                if (!this.moveItemStackTo(s, 1, this.slots.size(), true)) return net.minecraft.world.item.ItemStack.EMPTY;
            } else if (s.is(ModItems.CARTUCHO_TELEMETRIA.get())) {
                if (!this.moveItemStackTo(s, 0, 1, false)) return net.minecraft.world.item.ItemStack.EMPTY;
            } else {
                // Player items that are not cartridges stay where they are. Returning EMPTY makes
                // the caller stop repeating the shift-click.
                return net.minecraft.world.item.ItemStack.EMPTY;
            }
            // If the whole stack moved, the slot is cleared. Otherwise it is only marked changed
            // so the smaller stack syncs.
            if (s.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY);
            else slot.setChanged();
        }
        // Returns a copy of the stack as it was before the move, or EMPTY if the slot held
        // nothing.
        return itemstack;
    }
}
