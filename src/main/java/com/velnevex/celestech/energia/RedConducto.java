package com.velnevex.celestech.energia;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Lo que ofrece cualquier red de conductos, como {@link RedCables}.
 */
public interface RedConducto {

    /**
     * Moves this tick's energy through the network.
     */
    void tick(Level level);

    boolean esValida();

    void invalidar();

    /**
     * True once another network has absorbed this one while merging.
     */
    boolean adoptada();

    /** Reparte el depósito entre las piezas de la red y lo deja a 0. */
    void soltarDeposito();

    /** Posiciones físicas de la red. */
    Set<BlockPos> posiciones();

    /** Quita una pieza de la red. */
    void quitar(BlockPos pos);

    /** ¿La red pasa por este chunk? */
    boolean pasaPor(long chunk);
}
