package com.velnevex.celestech.plataforma;

import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menú de la plataforma. El estado, la energía y los recursos viajan sincronizados por {@link #datos}.
 */
public class PlataformaMenu extends AbstractContainerMenu implements MenuDeMaquina {

    /** Coordenadas de las ranuras en la interfaz. */
    public static final int X_TABLETA = 24;
    public static final int Y_TABLETA = 26;
    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 191;
    /** Ranuras de los cuatro módulos mineros. */
    public static final int X_MODULO = 78;
    public static final int DX_MODULO = 45;
    public static final int Y_MODULO = 136;

    /** Primera ranura de módulo. Antes del inventario del jugador. */
    public static final int PRIMERA_RANURA_MODULO = 1;

    public final PlataformaBE plataforma;
    private final ContainerData datos;

    /**
     * Client-side constructor: reads the block position from the buffer and backs the menu with 20
     * local data slots, filled later by the server's synchronisation through addDataSlots.
     */
    public PlataformaMenu(int idContenedor, Inventory inventario, RegistryFriendlyByteBuf buf) {
        this(idContenedor, inventario, MenuDeMaquina.maquinaEn(inventario, buf.readBlockPos(),
                PlataformaBE.class), new SimpleContainerData(20));
    }

    public PlataformaMenu(int idContenedor, Inventory inventario, PlataformaBE plataforma, ContainerData datos) {
        super(ModMenus.PLATAFORMA.get(), idContenedor);
        this.plataforma = plataforma;
        this.datos = datos;

        // Slot 0 is the tablet. It can only be taken out while the platform is in REPOSO, and it
        // is hidden while mining.
        addSlot(new SlotItemHandler(plataforma.inventario(), 0, X_TABLETA, Y_TABLETA) {
            @Override
            public boolean mayPickup(Player jugador) {
                return estado() == PlataformaBE.Estado.REPOSO;
            }

            // Mientras la plataforma mina, la ranura de la tableta se oculta.
            @Override
            public boolean isActive() {
                return !plataforma.minando();
            }
        });

        // Las cuatro ranuras de módulo comparten un Container vacío; el montaje se hace a mano.
        Container vacio = new SimpleContainer(1);
        // Module slots occupy indices 1 to 4. Module m sits 45 pixels to the right of module m-1,
        // so module 3 is at x = 78 + 3·45 = 213.
        for (int m = 0; m < 4; m++) {
            addSlot(new RanuraModulo(vacio, m, X_MODULO + m * DX_MODULO, Y_MODULO, inventario.player));
        }

        // Player inventory indices 9 to 35 map to menu slots 5 to 31. The hotbar (0 to 8) follows
        // as slots 32 to 40 on row y = 249.
        for (int fila = 0; fila < 3; fila++) {
            for (int columna = 0; columna < 9; columna++) {
                addSlot(new Slot(inventario, columna + fila * 9 + 9,
                        X_INVENTARIO + columna * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int columna = 0; columna < 9; columna++) {
            addSlot(new Slot(inventario, columna, X_INVENTARIO + columna * 18, 249));
        }

        // Data must be registered after the slots. The 20 indices are read by the getters below.
        addDataSlots(datos);
    }

    /**
     * Ranura de un módulo de cohete. Colocar la pieza la monta; quitarla, nunca. Si el sistema de
     * montaje rechaza el ítem, no se deja colocar.
     */
    private final class RanuraModulo extends Slot {
        private final int indice;
        private final Player jugador;

        RanuraModulo(Container virtual, int indice, int x, int y, Player jugador) {
            super(virtual, 0, x, y);
            this.indice = indice;
            this.jugador = jugador;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The item is accepted only in its own module slot, and only if the platform's check
            // returns OK for this player.
            return ParteCoheteItem.indiceMinero(stack) == indice
                    && plataforma.puedeMontarCon(jugador, stack) == PlataformaBE.ResultadoMontaje.OK;
        }

        @Override
        public boolean mayPickup(Player jugador) {
            return false;
        }

        @Override
        public void setByPlayer(ItemStack stack) {
            // Solo el servidor monta, y solo con un ítem no vacío.
            if (!jugador.level().isClientSide && !stack.isEmpty()) {
                // The item goes back to the player's inventory before mounting. Because set()
                // discards it, the slot stays empty and montar is what decides whether the item is
                // consumed.
                jugador.getInventory().placeItemBackInInventory(stack.copy());
                plataforma.montar(jugador);
            }
        }

        @Override
        public void set(ItemStack stack) {
            // La ranura nunca guarda nada.
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** Energía, escalada por 1000 en los datos. */
    public float energia() { return datos.get(0) / 1000f; }

    /**
     * floorMod keeps an out-of-range value from the server inside the enum instead of throwing.
     * For example, with 4 states, -1 maps to state 3.
     */
    public PlataformaBE.Estado estado() { return PlataformaBE.Estado.values()[Math.floorMod(datos.get(1), PlataformaBE.Estado.values().length)]; }

    public PlataformaBE.Motivo motivo() { return PlataformaBE.Motivo.values()[Math.floorMod(datos.get(2), PlataformaBE.Motivo.values().length)]; }

    /**
     * Values that do not fit in one data slot travel as two halves that DatosMenu.unir puts back
     * together.
     */
    public int hidrogeno() { return DatosMenu.unir(datos.get(3), datos.get(4)); }

    public int oxigeno() { return DatosMenu.unir(datos.get(5), datos.get(6)); }

    public int hidrogenoPedido() { return DatosMenu.unir(datos.get(7), datos.get(8)); }

    public int oxigenoPedido() { return DatosMenu.unir(datos.get(9), datos.get(10)); }

    /** Avance del vuelo, escalado por 1000 en los datos. */
    public float avanceVuelo() { return datos.get(11) / 1000f; }

    public int segundosRestantes() { return datos.get(12); }

    public boolean sinFrio() { return datos.get(13) != 0; }

    public int misiones() { return datos.get(14); }

    /** Distancia al destino, en UA. */
    public float distanciaUA() { return datos.get(15) / 1000f; }

    /** Tics de la cuenta atrás. */
    public int ticksCuenta() { return datos.get(16); }

    /** Tics transcurridos desde el lanzamiento. */
    public int ticksDesdeLanzamiento() { return datos.get(17); }

    /** Máscara de módulos montados. */
    public int modulos() { return datos.get(18) & 0x0F; }

    /**
     * Módulo en montaje, o −1. El campo de 3 bits guarda el índice más uno; 0 significa
     * “nada en montaje”.
     */
    public int montandoIndice() { return ((datos.get(18) >> 4) & 0x07) - 1; }

    /** Si el módulo en montaje se está DESMONTANDO. */
    public boolean desmontando() { return (datos.get(18) >> 7 & 1) != 0; }

    /** Avance del montaje o desmontaje, escalado por 1000 en los datos. */
    public float progresoMontaje() { return datos.get(19) / 1000f; }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        // With no item there is nothing to move. The module slots always land here because they
        // never hold anything.
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();

        // Tablet: it moves to the player inventory (slots 5 onward), filling from the end, and
        // only if mayPickup allows it.
        if (indice == 0) {
            if (!slot.mayPickup(jugador) || !moveItemStackTo(stack, PRIMERA_RANURA_MODULO + 4,
                slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (indice >= PRIMERA_RANURA_MODULO && indice < PRIMERA_RANURA_MODULO + 4) {
            // The module slots never take part in shift-click.
            return ItemStack.EMPTY;
        } else if (indice >= PRIMERA_RANURA_MODULO + 4) {
            // Un módulo se monta directamente si es el siguiente que toca.
            if (ParteCoheteItem.indiceMinero(stack) >= 0) {
                if (!jugador.level().isClientSide && ParteCoheteItem.indiceMinero(stack) == plataforma.siguienteModulo()) {
                    plataforma.montar(jugador);
                }
                return ItemStack.EMPTY;
            }
            // Anything else from the inventory only goes to slot 0, and only if it is a mission
            // tablet.
            if (!stack.is(ModItems.TABLETA_MISION.get()) || !moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied source is cleared with setByPlayer. For module slots this never applies
        // because they return earlier.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return plataforma.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, plataforma);
    }
}
