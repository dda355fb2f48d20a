package com.velnevex.celestech.mejoras;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.MejoraTier;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menú de <b>mejora de tier</b> de una máquina multibloque.
 *
 * <p>Una zona de 9 ranuras recibe los materiales que pide el coste del siguiente tier;
 * debajo está el inventario del jugador, y unas ranuras de solo lectura muestran lo
 * que se pide. Al confirmar, {@link MejoraTier#mejorar} gasta los materiales y sube
 * el tier; lo que quede en la zona vuelve al jugador al cerrar.
 *
 * <p>Convive con {@link MejorasMenu} (chips).
 */
public class TierMenu extends AbstractContainerMenu implements MenuDeMaquina {

    /** Ranuras de la zona de materiales (una fila de 9). */
    public static final int ZONA = 9;
    /**
     * Default origin of the material zone; the Ós skin uses OS_X_ZONA/OS_Y_ZONA instead.
     */
    public static final int X_ZONA = 69, Y_ZONA = 113;
    public static final int X_INVENTARIO = MejorasMenu.X_INVENTARIO, Y_INVENTARIO = MejorasMenu.Y_INVENTARIO;

    /** Máximo de pedidos (materiales distintos) que se muestran. */
    public static final int PEDIDOS = 3;
    /** Altura de las ranuras de pedido y ancho de cada tarjeta, en px. */
    public static final int Y_PEDIDO = 83, ANCHO_TARJETA = 172;
    /** Fin de las ranuras de zona e inventario: lo de más son únicamente los pedidos. */
    private static final int FIN_INVENTARIO = ZONA + 36;

    public static final int BOTON_MEJORAR = 0, BOTON_ASCENDER = 1, BOTON_CERRAR = 2;
    /** Origen de la zona con el skin Ós. */
    public static final int OS_X_ZONA = 115, OS_Y_ZONA = 104;
    /** Ranuras de pedido con el skin Ós: apiladas en columna. */
    public static final int OS_X_PEDIDO = 110, OS_Y_PEDIDO = 34, OS_PASO_PEDIDO = 18;

    public final ControladorBE maquina;
    public final boolean enOs;
    private final SimpleContainer zona = new SimpleContainer(ZONA);
    /**
     * Los pedidos del coste (3 máximo): requisitos puros, no zonas de depósito —
     * se ven y no aguantan ni mueven nada.
     */
    private final SimpleContainer pedidos = new SimpleContainer(PEDIDOS);
    private final ContainerData datos;
    /** Origen real del inventario propio (en coordenadas de contenedor). */
    private final int xInventario, yInventario;

    /** Lado del cliente: lee la posición de la máquina y el origen del inventario que manda el servidor. */
    public TierMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Read order must match the server's write: position, x origin, y origin.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), ControladorBE.class),
                leerEntero(buf), leerEntero(buf),
                new SimpleContainerData(PEDIDOS));   // el cliente lee datos por los sync slots
    }

    /** Compatibilidad: si faltan datos, cae al origen por defecto. */
    private static int leerEntero(RegistryFriendlyByteBuf buf) {
        return buf.isReadable() ? buf.readInt() : -1;
    }

    public TierMenu(int id, Inventory inv, ControladorBE maquina) {
        this(id, inv, maquina, -1, -1);
    }

    public TierMenu(int id, Inventory inv, ControladorBE maquina, int invOrigenX, int invOrigenY) {
        this(id, inv, maquina, invOrigenX, invOrigenY, new ContainerData() {
            // Index 0 is the live tier, 1 the number of cost entries and 2 availability as 1/0;
            // the client reads the same indices through the synced data slots.
            public int get(int i) { return i == 0 ? maquina.nivelMejora()
                    : i == 1 ? MejoraTier.coste(maquina).size()
                    : MejoraTier.disponible(maquina) ? 1 : 0; }
            // Read-only on the server: values always come from the machine itself.
            public void set(int i, int v) {}
            public int getCount() { return PEDIDOS; }
        });
    }

    /**
     * @param datos en el servidor lee el nivel EN VIVO de la máquina; en el cliente son
     *              los datos sincronizados por el menú.
     */
    private TierMenu(int id, Inventory inv, ControladorBE maquina, int invOrigenX, int invOrigenY,
                     ContainerData datos) {
        super(ModMenus.TIER.get(), id);
        this.maquina = maquina;
        this.enOs = MejorasMenu.esMaquinaOs(maquina);
        this.datos = datos;
        // Origen del inventario: el recibido si es válido; si no, el de por defecto compartido con los chips.
        var origen = MejorasMenu.origenInventario(invOrigenX, invOrigenY);
        this.xInventario = origen[0];
        this.yInventario = origen[1];

        // Zona de 9 ranuras en fila; su origen depende del skin.
        int xz = enOs ? OS_X_ZONA : X_ZONA, yz = enOs ? OS_Y_ZONA : Y_ZONA;
        for (int i = 0; i < ZONA; i++) addSlot(new Slot(zona, i, xz + i * 18, yz) {
            /* Solo acepta lo que pide el coste actual. */
            @Override public boolean mayPlace(ItemStack stack) {
                // The cost is read on every placement, so it follows the tier synced at that
                // moment.
                return MejoraTier.pide(coste(), stack);
            }
        });

        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, xInventario + col * 18, yInventario + fila * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, xInventario + col * 18, yInventario + 58));

        // Ranuras de pedido: centradas en su tarjeta o, con Ós, apiladas en columna.
        List<ItemStack> coste = MejoraTier.coste(maquina);
        // With more than three cost entries only the first three get a card; centrosTarjetas
        // returns at most three centres.
        int[] centros = centrosTarjetas(coste.size());
        for (int i = 0; i < PEDIDOS; i++) {
            if (i < coste.size())
                // copia: no compartir la instancia del coste.
                pedidos.setItem(i, coste.get(i).copy());
            // Los pedidos sobrantes se sacan fuera de la pantalla.
            int x = i < coste.size()
                    ? (enOs ? OS_X_PEDIDO : (centros[i] - ANCHO_TARJETA / 2 + 6) / 2)
                    : -2000;
            int y = enOs ? OS_Y_PEDIDO + i * OS_PASO_PEDIDO : Y_PEDIDO;
            addSlot(new Slot(pedidos, i, x, y) {   // no tomables: son una lista, no depósitos
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player jugador) { return false; }
            });
        }
        // Registers the data slots so the client receives the tier and availability values.
        addDataSlots(datos);
    }

    /** Centros X de las tarjetas según cuántos pedidos hay (0 o 1: una centrada; 3 o más: tres). */
    public static int[] centrosTarjetas(int n) {
        return switch (n) {
            // Zero or one request uses one centred card; three or more use three cards.
            case 0, 1 -> new int[] {300};
            case 2 -> new int[] {206, 394};
            default -> new int[] {112, 300, 488};
        };
    }

    /** Origen real del inventario propio, en px del contenedor. */
    public int xInventario() { return xInventario; }
    public int yInventario() { return yInventario; }

    /** Cuánto crece el panel hacia abajo si el inventario va por debajo de lo normal (positivo = más alto). */
    public int altoExtra() { return this.yInventario - Y_INVENTARIO; }

    /** ¿La ranura es de pedido? */
    public static boolean esPedido(int indiceDeRanura) { return indiceDeRanura >= FIN_INVENTARIO; }

    /* --------------------------------------------------- estado para la UI */

    public int tier() { return datos.get(0); }
    /**
     * The target tier is capped at 5, which is also the value maximo() checks.
     */
    public int tierObjetivo() { return Math.min(5, tier() + 1); }
    public List<ItemStack> coste() {
        // At the maximum tier the cost is empty, so no material fits in the zone.
        return maximo() ? List.of() : CosteMejora.coste(maquina.getBlockState().getBlock(), tierObjetivo());
    }

    /** Cuánto de {@code pedido} hay puesto en la zona. */
    public int puestas(ItemStack pedido) { return MejoraTier.contar(zona, pedido); }

    public boolean disponible() { return datos.get(2) == 1; }
    public boolean maximo() { return tier() >= 5; }
    public boolean listo() { return disponible() && MejoraTier.completo(coste(), zona); }

    @Override
    public boolean clickMenuButton(Player jugador, int boton) {
        if (boton == BOTON_CERRAR) {
            if (jugador instanceof ServerPlayer sp) sp.closeContainer();
            return true;
        }
        // Unknown button ids are refused; both upgrade buttons run the same upgrade, and only
        // BOTON_MEJORAR then closes the menu.
        if (boton != BOTON_MEJORAR && boton != BOTON_ASCENDER) return false;

        // The upgrade runs only on the server, and the client still returns true.
        if (jugador instanceof ServerPlayer sp && MejoraTier.mejorar(maquina, zona)) {
            // Sonido de confirmación al subir de tier.
            BlockPos p = maquina.getBlockPos();
            sp.level().playSound(null, p.getX() + 0.5, p.getY() + 1.5, p.getZ() + 0.5,
                    ModSonidos.COHETE_MONTAJE_ESCANEO.get(), SoundSource.BLOCKS, 1.4F, 0.9F);
            if (boton == BOTON_MEJORAR) sp.closeContainer();
        }
        return true;
    }

    /** Lo que quede en la zona vuelve al jugador; si no entra, cae a sus pies. */
    @Override
    public void removed(Player jugador) {
        super.removed(jugador);
        // Returns the zone contents after the base close logic; without it, items placed in the
        // zone would be lost.
        clearContainer(jugador, zona);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        // Request slots are only a display, so they cannot be shift-clicked.
        if (indice >= FIN_INVENTARIO) return ItemStack.EMPTY;   // los pedidos no se mueven
        Slot slot = this.slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copia = original.copy();

        if (indice < ZONA) {   // zona → inventario
            // Zone to inventory fills from the end, starting with the hotbar.
            if (!this.moveItemStackTo(original, ZONA, FIN_INVENTARIO, true)) return ItemStack.EMPTY;
        } else if (!MejoraTier.pide(coste(), original) || !this.moveItemStackTo(original, 0, ZONA, false)) {
            // material que el coste NO pide → no entra ni con shift+clic
            return ItemStack.EMPTY;
        }
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() { return this.maquina.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        return MenuDeMaquina.valida(jugador, this.maquina);
    }
}
