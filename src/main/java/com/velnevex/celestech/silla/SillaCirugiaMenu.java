/*
 * Menu with no slots that mirrors the surgery chair's state ordinal and tier to the client through
 * data slots. The client constructor reads the block position from the buffer and fills a fresh
 * SimpleContainerData, while the server passes the chair's own data. Closing it on the server
 * removes the player from the chair's user set, which decides who gets charged each tick.
 */
package com.velnevex.celestech.silla;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Menú de la silla de cirugía: sin slots, sólo sincroniza estado y tier. */
public class SillaCirugiaMenu extends AbstractContainerMenu implements MenuDeMaquina {
    public final SillaCirugiaBE silla;
    private final ContainerData datos;

    public SillaCirugiaMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), SillaCirugiaBE.class),
                new SimpleContainerData(SillaCirugiaBE.DATOS));
    }

    public SillaCirugiaMenu(int id, Inventory inv, SillaCirugiaBE silla, ContainerData datos) {
        super(ModMenus.SILLA_CIRUGIA.get(), id);
        this.silla = silla;
        this.datos = datos;
        this.addDataSlots(datos);
    }

    public EstadoSilla estado() {
        // floorMod keeps any synced value inside the enum, so -1 maps to APAGANDO and 4 to REPOSO.
        return EstadoSilla.values()[Math.floorMod(datos.get(0), EstadoSilla.values().length)];
    }

    /** Tier de la silla, como mínimo 1. */
    public int tier() {
        // Before the first sync the tier slot reads 0, which is shown as 1.
        return Math.max(1, datos.get(1));
    }

    @Override
    public void removed(Player jugador) {
        super.removed(jugador);
        // Only the server tracks users, so the chair stops charging this player now instead of at
        // its once-per-second sweep.
        if (!jugador.level().isClientSide) {
            silla.cerro(jugador.getUUID());
        }
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        return ItemStack.EMPTY; // sin inventario propio
    }

    @Override
    public BlockPos posicionMaquina() {
        return this.silla.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return !this.silla.isRemoved()
                && MenuDeMaquina.distanciaAMaquina(jugador, this.silla) <= 64.0
                && MenuDeMaquina.puedeSeguir(jugador, this.silla);
    }
}
