package com.velnevex.celestech.transporte;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Interfaz del clasificador de cruces. Solo el tipo de ítems lleva el inventario del jugador. Si el
 * nudo pierde el clasificador o el jugador se aleja, el menú deja de ser válido.
 */
public class ClasificadorMenu extends AbstractContainerMenu implements MenuDeMaquina {
    // Tipo de red del nudo; lo lee el payload.
    public static final int ITEMS = 0, LIQUIDO = 1, GAS = 2;

    public static final int X_INVENTARIO = 69, Y_INVENTARIO = 176;

    /** Distancia máxima al cuadrado entre jugador y centro del nudo. */
    private static final double DISTANCIA_MAXIMA = 64.0;

    public final BlockPos pos;
    public final int tipo;

    public ClasificadorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The received type is limited to 0-2 so a bad value cannot give an unknown type.
        this(id, inv, buf.readBlockPos(), Mth.clamp(buf.readVarInt(), 0, 2));
    }

    public ClasificadorMenu(int id, Inventory inv, BlockPos pos, int tipo) {
        super(ModMenus.CLASIFICADOR.get(), id);
        this.pos = pos.immutable();
        this.tipo = tipo;
        // Solo el clasificador de ítems necesita el inventario del jugador.
        if (tipo == ITEMS) {
            for (int fila = 0; fila < 3; fila++)
                for (int col = 0; col < 9; col++)
                    addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }
    }

    @Override public BlockPos posicionMaquina() { return pos; }

    /**
     * No slots belong to the classifier, so shift-click never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player jugador, int indice) { return ItemStack.EMPTY; }

    @Override
    public boolean stillValid(Player jugador) {
        // The menu also closes as soon as the classifier is removed from the node, even if the
        // player stays near.
        return ClasificadorItem.de(jugador.level().getBlockEntity(pos)) != null
                && jugador.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= DISTANCIA_MAXIMA;
    }
}
