package com.velnevex.celestech.solar;

import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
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
 * El menú del panel solar: solo el inventario del jugador y los datos que
 * enseña la pantalla.
 */
public class PanelSolarMenu extends AbstractContainerMenu implements MenuDeMaquina {

    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final PanelSolarBE panel;
    private final ContainerData datos;

    /** Versión de cliente. */
    public PanelSolarMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side: the machine is found from the block position written by openMenu, with
        // blank data the server fills in.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), PanelSolarBE.class),
                new SimpleContainerData(PanelSolarBE.DATOS));
    }

    public PanelSolarMenu(int id, Inventory inv, PanelSolarBE panel, ContainerData datos) {
        super(ModMenus.PANEL_SOLAR.get(), id);
        this.panel = panel;
        this.datos = datos;

        // Main inventory, slots 9–35, in three rows 18 pixels apart.
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
        // Hotbar, slots 0–8, on a fixed row at y = 234.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, 234));

        // The 14 values must match PanelSolarBE.DATOS and the order in which the server builds
        // them.
        addDataSlots(datos);
    }

    public float energia() {
        // Arrives in thousandths of capacity. For example, 500 becomes 0.5.
        return datos.get(0) / 1000f;
    }

    public EstadoPanel estado() {
        // floorMod keeps any out-of-range value inside the enum, so an early or bad value cannot
        // throw.
        return EstadoPanel.values()[Math.floorMod(datos.get(1), EstadoPanel.values().length)];
    }

    public int motivo() {
        return datos.get(2);
    }

    /** Lo que está sacando ahora mismo. */
    public int produccion() {
        return datos.get(3);
    }

    /** La producción de referencia del tier. */
    public int pico() {
        return datos.get(4);
    }

    /** La altura del sol, que llega en décimas. */
    public float alturaSol() {
        return datos.get(5) / 10f;
    }

    /** El clima como lo ve él: {@link PanelSolarBE#CLIMA_LLUVIA} si le va a mermar. */
    public int clima() {
        return datos.get(6);
    }

    /** El tier de la máquina. */
    public int tier() {
        return datos.get(7);
    }

    /** Su almacén interno, en FE. */
    public int energiaGuardada() {
        // Energy is sent as two halves because one data slot is too small for large amounts.
        return DatosMenu.unir(datos.get(8), datos.get(9));
    }

    /** Si lo recogieron a mano. */
    public boolean recogido() {
        return datos.get(10) != 0;
    }

    /** Los FE producidos desde que salió por última vez. */
    public int hoy() {
        // The server clamps the total to Integer.MAX_VALUE before splitting it.
        return DatosMenu.unir(datos.get(11), datos.get(12));
    }

    /** El estado del SO, empaquetado. */
    public int estadoOsPack() {
        return datos.get(13);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        // The menu has no slots of its own, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    /** Posición de la máquina dueña de este menú. */
    @Override
    public BlockPos posicionMaquina() {
        return panel.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // 64 is 8 blocks squared. The machine must also not be removed and must pass the shared
        // check.
        return !panel.isRemoved()
                && jugador.distanceToSqr(panel.getBlockPos().getCenter()) <= 64.0
                && MenuDeMaquina.puedeSeguir(jugador, panel);
    }
}
