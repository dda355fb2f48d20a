package com.velnevex.celestech.canon;

import com.velnevex.celestech.item.TabletaEstelarItem;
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
 * Menú del cañón de astros: el slot de la tableta, cuatro slots de salida y el
 * inventario del jugador. Los slots propios se muestran según
 * {@link #mostrarRanurasProduccion}.
 */
public class CanonMenu extends AbstractContainerMenu implements MenuDeMaquina {

    // === CALIBRACIÓN DE LOS SLOTS ===
    public static final int X_TABLETA = 207;
    public static final int Y_TABLETA = 51;

    /** X del primer slot de salida y separación entre ellos. */
    public static final int X_SALIDA = 207;
    public static final int Y_SALIDA = 76;
    public static final int PASO = 19;

    /** X del slot izquierdo de la barra secundaria 3x9. */
    public static final int X_INVENTARIO = 69;
    /** Y superior de la barra secundaria 3x9. */
    public static final int Y_INVENTARIO = 176;

    /** Slots propios del menú antes del inventario: tableta + cuatro de salida. */
    private static final int RANURAS_PROPIAS = 5;

    public final CanonBE canon;
    private final ContainerData datos;

    /** Si se muestran los slots propios del cañón. Mientras no, tampoco se
     *  aceptan tabletas por mayúsculas-clic. */
    public boolean mostrarRanurasProduccion = true;

    /** Constructor del cliente. */
    public CanonMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Ten data slots, matching the server's count by index.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), CanonBE.class),
                new SimpleContainerData(10));
    }

    /** Constructor del servidor. */
    public CanonMenu(int id, Inventory inv, CanonBE canon, ContainerData datos) {
        // Slot order matters: index 0 is the tablet, 1..4 the outputs, then the player inventory;
        // quickMoveStack relies on RANURAS_PROPIAS matching this.
        super(ModMenus.CANON.get(), id);
        this.canon = canon;
        this.datos = datos;

        // Slot de la tableta.
        addSlot(new SlotMaquinaOs(canon.inventario(),
                0, X_TABLETA, Y_TABLETA, () -> mostrarRanurasProduccion));

        // Los cuatro de salida, en línea: no se llenan a mano, por eso mayPlace
        // es false.
        for (int i = 0; i < 4; i++) {
            // Outputs map to machine inventory indices 1..4, spaced PASO px apart horizontally.
            addSlot(new SlotMaquinaOs(canon.inventario(),
                    1 + i, X_SALIDA + i * PASO, Y_SALIDA,
                    () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }

        // Inventario del jugador.
        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + fila * 9 + 9,
                        X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        addDataSlots(datos);
    }

    // Energía, sincronizada en milésimas.
    public float energia() {
        return datos.get(0) / 1000.0F;
    }

    // Disparo en curso: 0..1.
    public float progreso() {
        return datos.get(1) / 1000.0F;
    }

    // Estado del ciclo.
    public EstadoCanon estado() {
        // floorMod keeps any synced value, including a negative or out-of-range one, inside the
        // enum instead of throwing.
        return EstadoCanon.values()[Math.floorMod(datos.get(2), EstadoCanon.values().length)];
    }

    public int pausa() {
        return datos.get(3);
    }

    // === Panel de estado ===
    public int tier() {
        return datos.get(4);
    }

    public int restante() {
        return datos.get(5);
    }

    /** Giro en grados, sincronizado en décimas con signo. */
    public float giro() {
        // The short cast restores the sign lost when an angle in tenths travels through a 16-bit
        // data slot; e.g. -125 becomes -12.5 degrees.
        return (short) datos.get(6) / 10.0F;
    }

    // Elevación en grados, sincronizada en décimas con signo.
    public float elevacion() {
        return (short) datos.get(7) / 10.0F;
    }

    public boolean detenido() {
        return datos.get(8) != 0;
    }

    public int estadoOsPack() {
        return datos.get(9);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();

        // Indices below 5 are the machine's own slots; anything moved out goes to the player
        // inventory, filling from the end.
        if (indice < RANURAS_PROPIAS) {
            // Sale del cañón al inventario.
            if (!moveItemStackTo(stack, RANURAS_PROPIAS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (mostrarRanurasProduccion && stack.getItem() instanceof TabletaEstelarItem) {
            // Entra: solo una tableta, y solo a su slot.
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Any other item, or any tablet while the production slots are hidden, is left in
            // place.
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // Returning a non-empty copy tells the caller something moved.
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return canon.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        // 64.0 is the squared distance, so the player must stay within 8 blocks of the block
        // center.
        return !canon.isRemoved()
                && jugador.distanceToSqr(canon.getBlockPos().getCenter()) <= 64.0
                && MenuDeMaquina.puedeSeguir(jugador, canon);
    }
}
