package com.velnevex.celestech.misiones;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Por dónde se dan los hitos: el único punto del mod que usa el disparador {@code hito}.
 */
public final class Hitos {
    private Hitos() {
    }

    /** Marca el hito {@code hito} a nombre del jugador (si existe). */
    public static void dar(@Nullable ServerPlayer jugador, String hito) {
        if (jugador != null)
            ModMisiones.HITO.get().disparar(jugador, hito);
    }

    /**
     * Cómo se entrega un hito a un jugador desde un lugar. Se puede sustituir.
     */
    @FunctionalInterface
    public interface Entrega {
        /** Da el hito; devuelve si se entregó a algún jugador. */
        boolean dar(ServerLevel nivel, @Nullable UUID dueño, BlockPos pos, String hito);
    }

    /** La entrega en uso. */
    public static Entrega entrega = Hitos::entregarDeVerdad;

    /**
     * Da el hito a su dueño si está conectado o, si no, al jugador más cercano (a 32 bloques como
     * mucho). Devuelve si lo entregó.
     */
    public static boolean dar(ServerLevel nivel, @Nullable UUID dueño, BlockPos pos, String hito) {
        return entrega.dar(nivel, dueño, pos, hito);
    }

    /**
     * The owner is used only if online; an offline or null owner falls back to the nearest player
     * within 32 blocks.
     */
    private static boolean entregarDeVerdad(ServerLevel nivel, @Nullable UUID dueño, BlockPos pos, String hito) {
        ServerPlayer jugador = dueño == null ? null
                : nivel.getServer().getPlayerList().getPlayer(dueño);
        // The search is centred on the block's middle; false means creative and spectator players
        // are also considered.
        if (jugador == null && nivel.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                32.0, false) instanceof ServerPlayer cercano)
            jugador = cercano;
        // A null player is passed through; dar ignores it, and the return value reports the miss.
        dar(jugador, hito);
        return jugador != null;
    }
}
