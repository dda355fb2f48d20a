package com.velnevex.celestech;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Lo que varias pruebas hacen como el jugador: ir a un sitio nuevo, usar una pila sobre un bloque, buscar la máquina de al lado. */
public final class ComoJugador {

    private ComoJugador() {}

    /** El jugador en el suelo superplano (y=-61) en (x, z), mirando al sur, sin menú abierto y con las manos vacías. */
    public static ServerPlayer sitio(ServerPlayer j, int x, int z) {
        j.closeContainer();
        j.getInventory().clearContent();
        j.teleportTo(x + 0.5, -60, z + 0.5);
        j.setYRot(0);
        j.setXRot(0);
        return j;
    }

    /** El jugador usa la pila sobre la cara d del bloque en pos (en el aire: coloca el bloque allí). */
    public static void usar(ServerPlayer j, ItemStack pila, BlockPos pos, Direction d) {
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        Vec3 punto = Vec3.atCenterOf(pos).add(d.getStepX() * 0.5, d.getStepY() * 0.5, d.getStepZ() * 0.5);
        j.gameMode.useItemOn(j, j.serverLevel(), pila, InteractionHand.MAIN_HAND, new BlockHitResult(punto, d, pos, false));
    }

    /** El bloque con entidad del tipo más cercano a o (hasta 24 a los lados, 4 debajo y 16 encima), o null. */
    public static <T extends BlockEntity> T cercano(Level n, BlockPos o, Class<T> tipo) {
        T mejor = null;
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, -4, -24), o.offset(24, 16, 24)))
            if (tipo.isInstance(n.getBlockEntity(p)) && (mejor == null || p.distSqr(o) < mejor.getBlockPos().distSqr(o)))
                mejor = tipo.cast(n.getBlockEntity(p));
        return mejor;
    }
}
