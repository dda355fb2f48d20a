package com.velnevex.celestech.colapsador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.CeldaContencionItem;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.os.SlotMaquinaOs;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menú del Colapsador de Estrellas: 4 ranuras de astros, ranuras de materia,
 * celda y salida, más el inventario del jugador.
 */
public class ColapsadorMenu extends AbstractContainerMenu implements MenuDeMaquina {

    // Los 4 slots de astros se reparten en fila desde X_ASTRO con un paso fijo.
    public static final int X_ASTRO = 172;
    public static final int Y_ASTRO = 33;
    public static final int PASO_ASTRO = 21;

    public static final int X_LADO = 13;
    public static final int Y_MATERIA = 30;  // ranura 4: materia oscura o gravitones
    public static final int Y_CELDA = 59;    // ranura 5: celda de contención vacía
    public static final int Y_ORO = 88;

    public static final int X_INVENTARIO = 69;
    public static final int Y_INVENTARIO = 176;

    public final ColapsadorBE colapsador;
    private final ContainerData datos;

    /**
     * Si es falso, las ranuras de la máquina se ocultan y no aceptan
     * transferencias rápidas desde el inventario.
     */
    public boolean mostrarRanurasProduccion = true;

    public ColapsadorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, MenuDeMaquina.maquinaEn(inv, buf.readBlockPos(), ColapsadorBE.class),
                new SimpleContainerData(10));
    }

    /**
     * Machine slots 0-6 must be added before the player slots, because quickMoveStack treats every
     * index below 7 as a machine slot.
     */
    public ColapsadorMenu(int id, Inventory inv, ColapsadorBE colapsador, ContainerData datos) {
        super(ModMenus.COLAPSADOR.get(), id);
        this.colapsador = colapsador;
        this.datos = datos;

        // 0-3: astros | 4: materia | 5: celda vacía | 6: salida
        for (int i = 0; i < 4; i++) {
            // Astro slots sit in one row, 21 px apart: x = 172, 193, 214 and 235.
            addSlot(new SlotMaquinaOs(colapsador.inventario(), i,
                    X_ASTRO + i * PASO_ASTRO, Y_ASTRO, () -> mostrarRanurasProduccion) {
                @Override
                public boolean mayPickup(Player jugador) {
                    // Astro, matter and cell inputs stay locked during startup, running and
                    // collision. They unlock again during shutdown.
                    return !estado().enMarcha();
                }
            });
        }
        addSlot(new SlotMaquinaOs(colapsador.inventario(), 4, X_LADO, Y_MATERIA, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPickup(Player jugador) {
                return !estado().enMarcha();
            }
        });
        addSlot(new SlotMaquinaOs(colapsador.inventario(), 5, X_LADO, Y_CELDA, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPickup(Player jugador) {
                return !estado().enMarcha();
            }
        });
        addSlot(new SlotMaquinaOs(colapsador.inventario(), 6, X_LADO, Y_ORO, () -> mostrarRanurasProduccion) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The output slot only gives items out; players can't place anything here.
                return false;
            }
        });

        for (int fila = 0; fila < 3; fila++) {
            for (int col = 0; col < 9; col++) {
                // Inventory slots 9-35 become menu slots 7-33, and the hotbar becomes menu slots
                // 34-42.
                addSlot(new Slot(inv, col + fila * 9 + 9, X_INVENTARIO + col * 18, Y_INVENTARIO + fila * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 58 px below the grid top, which is three rows of 18 plus a 4 px gap.
            // With Y_INVENTARIO 176 that puts it at 234.
            addSlot(new Slot(inv, col, X_INVENTARIO + col * 18, Y_INVENTARIO + 58));
        }

        // Every getter below reads a fixed index of this data, so the order must match whatever
        // fills it on the machine side.
        addDataSlots(datos);
    }

    public float energia() {
        // The value is stored in thousandths, so 750 reads as 0.75.
        return datos.get(0) / 1000f;
    }

    public float avance() {
        return datos.get(1) / 1000f;
    }

    /**
     * Estado del ciclo. El módulo mantiene el índice dentro del enum aunque
     * llegue un valor fuera de rango.
     */
    public EstadoColapsador estado() {
        // floorMod keeps negative values in range too: -1 maps to APAGANDO and 5 wraps to
        // INACTIVA.
        return EstadoColapsador.values()[Math.floorMod(datos.get(2), EstadoColapsador.values().length)];
    }

    // datos.get retorna cero cuando no hay receta, por eso el indice arranca en uno y no en cero.
    @Nullable
    public RecetaColapsador receta() {
        // A stored 1 means ESTELAR, and any value past the enum's end yields null.
        int indice = datos.get(3) - 1;
        return indice >= 0 && indice < RecetaColapsador.values().length
                ? RecetaColapsador.values()[indice] : null;
    }

    // Mismo truco que la receta, cero significa que no hay resultado.
    @Nullable
    public TipoAstro resultado() {
        int indice = datos.get(4) - 1;
        return indice >= 0 && indice < TipoAstro.values().length
                ? TipoAstro.values()[indice] : null;
    }

    public int ticksEstado() {
        return datos.get(5);
    }

    public int tier() {
        return datos.get(6);
    }

    public boolean sinEnergia() {
        return datos.get(7) != 0;
    }

    public int segundosRestantes() {
        return datos.get(8);
    }

    public int estadoOsPack() {
        return datos.get(9);
    }

    @Override
    public ItemStack quickMoveStack(Player jugador, int indice) {
        Slot slot = slots.get(indice);
        // A locked input slot also blocks shift-clicking its stack out.
        if (!slot.hasItem() || !slot.mayPickup(jugador)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copia = stack.copy();
        if (indice < 7) {
            // Machine stacks go to the player inventory, filling from the hotbar end first.
            if (!moveItemStackTo(stack, 7, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!mostrarRanurasProduccion) {
            return ItemStack.EMPTY;
        } else if (stack.is(ModItems.MATERIA_OSCURA.get()) || stack.is(ModItems.GRAVITONES.get())) {
            // Dark matter and gravitons only go to slot 4.
            if (!moveItemStackTo(stack, 4, 5, false)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof CeldaContencionItem) {
            // Una celda con astro va a las ranuras de astros; una vacía, a la ranura de celda.
            boolean conAstro = stack.has(ModComponentes.ASTRO.get());
            // The range end is exclusive: a filled cell tries slots 0-3, and an empty cell tries
            // only slot 5.
            int desde = conAstro ? 0 : 5;
            int hasta = conAstro ? 4 : 6;
            if (!moveItemStackTo(stack, desde, hasta, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Nothing can ever be shift-clicked into the output slot 6.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copia;
    }

    @Override
    public BlockPos posicionMaquina() {
        return colapsador.getBlockPos();
    }

    @Override
    public boolean stillValid(Player jugador) {
        return !colapsador.isRemoved()
                && jugador.distanceToSqr(colapsador.getBlockPos().getCenter()) <= 10.0 * 10.0
                && MenuDeMaquina.puedeSeguir(jugador, colapsador);
    }
}
