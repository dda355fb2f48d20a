package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.red.LimiteRed;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menú común de las máquinas de fluidos: solo el inventario del jugador, sin
 * slots de material ni shift-click. Sincroniza energía, progreso, estado y las
 * cantidades de cada tanque vía ContainerData.
 */
public class MaquinaFluidosMenu extends AbstractContainerMenu implements MenuDeMaquina {
    public static final int X_INVENTARIO = 8;
    public static final int Y_INVENTARIO = 150;

    public final MaquinaFluidosBE maquina;
    private final ContainerData datos;

    /** Los ids de los botones de vaciado empiezan aquí, uno por depósito. */
    public static final int BOTON_VACIAR = 0;

    public MaquinaFluidosMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), MaquinaFluidosBE.class),
                new SimpleContainerData(23));
    }

    public MaquinaFluidosMenu(int id, Inventory inv, MaquinaFluidosBE maquina, ContainerData datos) {
        super(ModMenus.MAQUINA_FLUIDOS.get(), id);
        this.maquina = maquina;
        this.datos = datos;

        // Cada máquina fija dónde va el inventario del jugador.
        int x = maquina.xInventario();
        int y = maquina.yInventario();
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, x + col * 18, y + fila * 18));
        // Hotbar sits 58 px below the top row: three rows of 18 plus a 4 px gap.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, x + col * 18, y + 58));
        addDataSlots(datos);
    }

    public float energia() { return datos.get(0) / 1000f; }
    public float barra() { return datos.get(1) / 1000f; }
    public int estado() { return datos.get(2); }
    /** Dato propio de cada máquina (en el criogenizador, su modo). */
    public int libre() { return datos.get(15); }
    /** Cantidad (mB) del depósito i. */
    public int cantidad(int i) { return DatosMenu.unir(datos.get(3 + 2 * i), datos.get(4 + 2 * i)); }

    /** Estado empaquetado del OS. */
    public int estadoOsPack() { return datos.get(16); }
    public int energiaFE() { return DatosMenu.unir(datos.get(17), datos.get(18)); }
    public int energiaMaxFE() { return DatosMenu.unir(datos.get(19), datos.get(20)); }
    public int consumoFE() { return datos.get(21); }
    /** Por qué se ha detenido la máquina, empaquetado por pasos (ver
     *  {@link DiagnosticoFluidos}). */
    public int diagnostico() { return datos.get(22); }

    @Override
    public boolean clickMenuButton(Player jugador, int boton) {
        // The button id minus BOTON_VACIAR gives the tank index; negative or non-drainable ids are
        // refused before anything else.
        int deposito = boton - BOTON_VACIAR;
        if (deposito < 0 || !maquina.puedeVaciar(deposito)) return false;
        if (!(jugador instanceof ServerPlayer sp)) return false;
        // Rate-limit and reach checks come before the permission check, so denial messages cannot
        // be spammed.
        if (!LimiteRed.permitir(sp)) return false;

        if (!stillValid(jugador)) return false;
        if (!SeguridadRed.tienePermiso(jugador, maquina, PermisoSeguridad.OPERAR_MAQUINA)) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.fluidos.sin_permiso"));
            return false;
        }
        // El contenido se tira; no se devuelve nada.
        if (maquina.vaciarEntrada(deposito)) {
            BlockPos p = maquina.getBlockPos();
            sp.level().playSound(null, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5,
                    SoundEvents.BUCKET_EMPTY,
                    SoundSource.BLOCKS, 0.6f, 0.9f);
        }
        // Returns true even if nothing was emptied, since the request itself was valid.
        return true;
    }

    /**
     * There are no machine slots, so shift-click does nothing.
     */
    @Override public ItemStack quickMoveStack(Player jugador, int indice) { return ItemStack.EMPTY; }
    @Override public BlockPos posicionMaquina() { return maquina.getBlockPos(); }
    @Override
    public boolean stillValid(Player jugador) {
        return !maquina.isRemoved()
                && jugador.distanceToSqr(maquina.getBlockPos().getCenter()) <= 8 * 8
                && MenuDeMaquina.puedeSeguir(jugador, maquina);
    }
}
