package com.velnevex.celestech.mejoras;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menú universal de mejoras: los zócalos de chips de una máquina {@link Mejorable}
 * se colocan alrededor de su núcleo y el inventario del jugador va debajo.
 */
public class MejorasMenu extends AbstractContainerMenu implements MenuDeMaquina {

    /** Origen por defecto del inventario (si faltan datos del cliente o no son válidos). */
    public static final int X_INVENTARIO = 8;
    public static final int Y_INVENTARIO = 176;

    public final BlockEntity maquina;   // la máquina abierta (Mejorable)
    public final Mejorable mejorable;   // la misma máquina vista como Mejorable
    public final boolean enOs;

    /** Nº de zócalos de mejora de la máquina. */
    private final int zocalos;

    /** Origen real del inventario del jugador. */
    private final int xInventario;
    private final int yInventario;

    /** Lado del cliente: lee el origen del inventario enviado por el servidor. */
    public MejorasMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The block position, then the two origin ints, must be read in the order the server wrote
        // them; a missing int becomes -1 and falls back to the default origin.
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), BlockEntity.class),
                leerEntero(buf), leerEntero(buf));
    }

    /** Compatibilidad: si faltan datos, cae al origen por defecto. */
    private static int leerEntero(RegistryFriendlyByteBuf buf) {
        // Returns -1 when the buffer has no more bytes, which origenInventario always rejects as
        // out of range.
        return buf.isReadable() ? buf.readInt() : -1;
    }

    /** Valida el origen enviado: si está fuera de rango, usa el de por defecto. */
    public static int[] origenInventario(int invX, int invY) {
        // Accepts only an origin at or below the default height (176..300) and with x in 0..200;
        // anything else, including -1, yields the default origin {8, 176}.
        if (invY >= Y_INVENTARIO && invY <= 300 && invX >= 0 && invX <= 200) return new int[] {invX, invY};
        return new int[] {X_INVENTARIO, Y_INVENTARIO};
    }

    public MejorasMenu(int id, Inventory inv, BlockEntity maquina) {
        this(id, inv, maquina, -1, -1);
    }

    public MejorasMenu(int id, Inventory inv, BlockEntity maquina, int invOrigenX, int invOrigenY) {
        super(ModMenus.MEJORAS.get(), id);
        var origen = origenInventario(invOrigenX, invOrigenY);
        this.xInventario = origen[0];
        this.yInventario = origen[1];
        this.maquina = maquina;
        // Throws ClassCastException if the block entity is not Mejorable; callers must only open
        // this menu for such machines.
        this.mejorable = (Mejorable) maquina;
        this.enOs = esMaquinaOs(maquina);

        AlmacenMejoras mejoras = mejorable.mejoras();
        this.zocalos = mejoras.getSlots();

        // Positions are in screen pixels at double scale; halving them gives menu coordinates,
        // e.g. {200, 52} becomes slot origin (92, 18).
        List<int[]> sitios = posiciones(zocalos, enOs);   // {x, y} del centro de cada hueco

        // Zócalos de mejora: el centro del hueco /2 - 8 da la posición de la ranura del menú.
        for (int i = 0; i < zocalos; i++)
            addSlot(new SlotItemHandler(mejoras, i, sitios.get(i)[0] / 2 - 8, sitios.get(i)[1] / 2 - 8));

        // Inventario del jugador (3×9) y hotbar (1×9).
        for (int fila = 0; fila < 3; fila++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + fila * 9 + 9, xInventario + col * 18, yInventario + fila * 18));
        // Hotbar row sits 58 px below the origin: three 18 px rows (54) plus a 4 px gap.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, xInventario + col * 18, yInventario + 58));
    }

    /** ¿Esta máquina abre el skin Ós? */
    public static boolean esMaquinaOs(BlockEntity maquina) {
        return maquina instanceof ProcesadoBE
                || maquina instanceof BombaAguaBE
                || maquina instanceof GeneradorTermoBE
                || maquina instanceof MaquinaFluidosBE
                || maquina instanceof AntenaRastreoBE
                || maquina instanceof GeneradorBE
                || maquina instanceof ForjaBE
                || maquina instanceof CondensadorBE
                || maquina instanceof PanelSolarBE
                || maquina instanceof BancoBE
                || maquina instanceof RadarBE
                || maquina instanceof CanonBE
                || maquina instanceof FabricadorBE
                || maquina instanceof FundicionBE;
    }

    /** Posiciones de N zócalos con el skin normal. */
    public static List<int[]> posiciones(int n) {
        return posiciones(n, false);
    }

    /** Posiciones de N zócalos (entre 1 y 6) según el skin. */
    public static List<int[]> posiciones(int n, boolean enOs) {
        // esquinas, lados, inferior y superior del hueco
        int[] tl, tr, l, r, bl, br, bo, to;
        if (enOs) {
            tl = new int[] {94, 88};  tr = new int[] {318, 88};
            l  = new int[] {68, 156}; r  = new int[] {344, 156};
            bl = new int[] {94, 216}; br = new int[] {318, 216}; bo = new int[] {206, 218};
            to = new int[] {206, 86};
        } else {
            tl = new int[] {92, 62};  tr = new int[] {308, 62};
            l  = new int[] {52, 164}; r  = new int[] {348, 164};
            bl = new int[] {92, 266}; br = new int[] {308, 266}; bo = new int[] {200, 272};
            to = new int[] {200, 52};
        }
        // The count is clamped to 1..6, so only six positions exist; a machine reporting more than
        // six slots would make sitios.get(i) fail in the constructor.
        return switch (Math.max(1, Math.min(6, n))) {
            case 1 -> List.of(to);                                      // superior centrado
            case 2 -> List.of(l, r);
            // The normal skin fills the third slot at the bottom centre; the Ós skin uses the
            // bottom-left corner instead.
            case 3 -> enOs ? List.of(tl, tr, bl) : List.of(tl, tr, bo); // sin Ós: inferior-centro
            case 4 -> List.of(tl, tr, bl, br);
            case 5 -> List.of(tl, tr, l, r, bo);
            default -> List.of(tl, tr, l, r, bl, br);
        };
    }

    /** Origen real del inventario, en px del contenedor (para el renderizado de la pantalla). */
    public int xInventario() { return xInventario; }
    public int yInventario() { return yInventario; }

    /** Cuánto crece el panel hacia abajo si el inventario va por debajo de lo normal (positivo = más alto). */
    public int altoExtra() { return this.yInventario - Y_INVENTARIO; }

    /** Nº de zócalos de esta máquina. */
    public int zocalos() { return zocalos; }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = this.slots.get(indice);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem();
        ItemStack copia = original.copy();

        // Slot indices 0..zocalos-1 are upgrade slots and the rest are player inventory; this
        // split relies on the slot adding order in the constructor.
        if (indice < zocalos) {
            if (!this.moveItemStackTo(original, zocalos, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(original, 0, zocalos, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied stack is replaced by EMPTY so the slot does not keep a zero-count stack.
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() { return this.maquina.getBlockPos(); }

    @Override
    public boolean stillValid(Player jugador) {
        // Las multibloque usan la validación común de MenuDeMaquina; las demás,
        // el chequeo de distancia puro.
        if (maquina instanceof ControladorBE c) return MenuDeMaquina.valida(jugador, c);
        // 64.0 is 8 blocks squared, measured to the block centre.
        return !maquina.isRemoved()
                && jugador.distanceToSqr(maquina.getBlockPos().getCenter()) <= 64.0;
    }
}
