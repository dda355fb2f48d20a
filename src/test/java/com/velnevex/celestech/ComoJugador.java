package com.velnevex.celestech;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import anfitrion.Anfitrion;
import com.velnevex.celestech.multibloque.ControladorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lo que varias pruebas hacen como el jugador: ir a un sitio nuevo, usar una pila sobre un bloque, montar y buscar
 * la máquina de al lado, meterle una pila por su menú.
 */
public final class ComoJugador {

    private ComoJugador() {}

    /** El jugador en el suelo superplano (y=-61) en (x, z), mirando al sur, sin menú abierto y con las manos vacías. */
    public static ServerPlayer sitio(ServerPlayer j, int x, int z) {
        // The menu is closed before the clear, so anything it hands back to the inventory is
        // cleared too.
        j.closeContainer();
        j.getInventory().clearContent();
        // y = -60 stands on the superflat floor at -61. The +0.5 centres the player in the block.
        j.teleportTo(x + 0.5, -60, z + 0.5);
        // Yaw 0 faces south and pitch 0 looks level.
        j.setYRot(0);
        j.setXRot(0);
        return j;
    }

    /** El jugador usa la pila sobre la cara d del bloque en pos (en el aire: coloca el bloque allí). */
    public static void usar(ServerPlayer j, ItemStack pila, BlockPos pos, Direction d) {
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        // The hit point is the centre of the face. For example, UP on (0, 0, 0) hits (0.5, 1.0,
        // 0.5).
        Vec3 punto = Vec3.atCenterOf(pos).add(d.getStepX() * 0.5, d.getStepY() * 0.5, d.getStepZ() * 0.5);
        j.gameMode.useItemOn(j, j.serverLevel(), pila, InteractionHand.MAIN_HAND, new BlockHitResult(punto, d, pos, false));
    }

    /** El bloque con entidad del tipo más cercano a o (hasta 24 a los lados, 4 debajo y 16 encima), o null. */
    public static <T extends BlockEntity> T cercano(Level n, BlockPos o, Class<T> tipo) {
        T mejor = null;
        // This scans 49 x 21 x 49 positions. Because of the strict <, the first one found wins a
        // tie in distance.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, -4, -24), o.offset(24, 16, 24)))
            if (tipo.isInstance(n.getBlockEntity(p)) && (mejor == null || p.distSqr(o) < mejor.getBlockPos().distSqr(o)))
                mejor = tipo.cast(n.getBlockEntity(p));
        return mejor;
    }

    /** {@code /celestech build} desde (x, z) a la altura 64; devuelve el controlador del tipo que se montó. */
    public static <T extends ControladorBE> T construir(Anfitrion a, String orden, int x, int z, Class<T> tipo) {
        // The command runs from this spot, so buscar then searches around the same place.
        a.jugador().teleportTo(x + 0.5, 64, z + 0.5);
        a.ejecutar("/celestech build " + orden);
        return buscar(a.jugador(), tipo);
    }

    /** El primer controlador del tipo cerca del jugador (14 a los lados, 4 debajo y 10 encima); falla si no hay. */
    public static <T extends ControladorBE> T buscar(ServerPlayer j, Class<T> tipo) {
        BlockPos o = j.blockPosition();
        // This returns the first match in iteration order, not the nearest one as cercano does.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-14, -4, -14), o.offset(14, 10, 14))) {
            if (tipo.isInstance(j.level().getBlockEntity(p))) return tipo.cast(j.level().getBlockEntity(p));
        }
        // fail throws. The return only gives the method its generic type.
        return fail("no se montó " + tipo.getSimpleName());
    }

    /** Abre el menú de la máquina y pasa la pila con shift-clic desde el inventario del jugador. */
    public static void meterPorMenu(ServerPlayer j, ControladorBE m, ItemStack pila) {
        // Inventory slot 0 is the first hotbar slot.
        j.getInventory().setItem(0, pila);
        m.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        AbstractContainerMenu menu = j.containerMenu;
        // If nothing opened, containerMenu is still the player's own inventory menu.
        assertTrue(menu != j.inventoryMenu, "sin menú");
        for (int s = 0; s < menu.slots.size(); s++) {
            // Menu slot indices differ from container indices, so this finds the menu slot that
            // maps to the player's inventory slot 0.
            if (menu.slots.get(s).container == j.getInventory() && menu.slots.get(s).getContainerSlot() == 0) {
                menu.clicked(s, 0, ClickType.QUICK_MOVE, j);
            }
        }
        j.closeContainer();
        // The whole stack must have moved. Anything left over means the machine refused it.
        assertTrue(j.getInventory().getItem(0).isEmpty(), "no entró " + pila);
    }
}
