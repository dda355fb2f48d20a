/*
 * Builds the radar's container menu from one tablet slot backed by index 0 of the radar's
 * inventory, 27 main-inventory slots, 9 hotbar slots and an 11-value ContainerData that is kept in
 * step with the client through addDataSlots. The client constructor reads the block position from
 * the buffer and looks up the machine through MenuDeMaquina.maquinaEn. It starts with an empty
 * SimpleContainerData that the sync fills in. The accessor methods decode those values for the
 * screen. Shift-click moves items between slot 0 and the player slots. stillValid and
 * posicionMaquina let network handlers confirm the player still has this radar open.
 */
package com.velnevex.celestech.radar;

import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.item.TabletaMisionItem;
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

/**
 * Menú del radar: una ranura de máquina para la tableta, más el inventario
 * del jugador.
 */
public class RadarMenu extends AbstractContainerMenu implements MenuDeMaquina {
    /** Coordenadas de la ranura de la tableta, a la derecha del mapa. */
    public static final int X_TABLETA = 225;
    public static final int Y_TABLETA = 32;

    /** Marco del inventario del jugador. */
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final RadarBE radar;

    private final ContainerData datos;

    /**
     * The slot reads this flag through the lambda on each check, and quickMoveStack reads it too,
     * so changing it takes effect without rebuilding the menu.
     */
    public boolean mostrarRanurasProduccion = true;

    public RadarMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer must start with the block position, and the size of 11 matches indices 0 to
        // 10 read by the accessors.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), RadarBE.class), new SimpleContainerData(11));
    }

    public RadarMenu(int id, Inventory inv, RadarBE radar, ContainerData datos) {
        super(ModMenus.RADAR.get(), id);
        this.radar = radar;
        this.datos = datos;

        // Ranura de la tableta; visible solo mientras se muestran las ranuras de producción.
        this.addSlot(new SlotMaquinaOs(radar.inventario(), 0, X_TABLETA, Y_TABLETA, () -> mostrarRanurasProduccion));

        // Inventario del jugador.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory maps to player slots 9 to 35, so fila 1, col 2 gives index 20 at
                // y = 176 + 18 = 194.
                this.addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar uses player slots 0 to 8, drawn 58 px down: three rows of 18 plus a 4 px
            // gap.
            this.addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }
        this.addDataSlots(datos);
    }

    public float energia() {
        // Energy and progress travel as integer thousandths, so a synced 750 reads as 0.75.
        return datos.get(0) / 1000.0F;
    }

    public float progreso() {
        return datos.get(1) / 1000.0F;
    }

    public EstadoRadar estado() {
        // floorMod keeps the index inside the enum even for negative or oversized values; with n
        // states, -1 maps to n - 1.
        return EstadoRadar.values()[Math.floorMod(datos.get(2), EstadoRadar.values().length)];
    }

    public int pausa() {
        return datos.get(3);
    }

    public int estrella() {
        return datos.get(4);
    }

    public int tier() {
        return datos.get(5);
    }

    public int restante() {
        return datos.get(6);
    }

    public boolean modulo() {
        // Flags are sent as integers; only 1 reads as true.
        return datos.get(7) == 1;
    }

    public boolean solar() {
        return datos.get(8) == 1;
    }

    public int cuerpo() {
        return datos.get(9);
    }

    public int estadoOsPack() {
        return datos.get(10);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = this.slots.get(indice);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        // The tablet slot empties into the player slots 1 to the end, filled in reverse order.
        if (indice == 0) {
            if (!this.moveItemStackTo(stack, 1, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if ((mostrarRanurasProduccion && stack.getItem() instanceof TabletaEstelarItem)
                || stack.getItem() instanceof TabletaMisionItem) {
            // TabletaEstelarItem may enter slot 0 only while production slots are shown, but
            // TabletaMisionItem always may.
            if (!this.moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Any other item stays put, and the empty result ends the shift-click.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            // A fully moved stack clears the slot; a partial move only marks it changed.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return this.radar.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // The radar must not be removed and must be within 8 blocks, a squared distance of 64 to
        // the block's center, and it must also pass MenuDeMaquina.puedeSeguir.
        return !this.radar.isRemoved()
                && jugador.distanceToSqr(this.radar.getBlockPos().getCenter()) <= 8.0 * 8.0
                && MenuDeMaquina.puedeSeguir(jugador, this.radar);
    }
}
