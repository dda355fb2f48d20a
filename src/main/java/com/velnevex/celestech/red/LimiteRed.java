package com.velnevex.celestech.red;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Limita la tasa de paquetes que el cliente puede mandar al servidor.
 * <p>
 * La cuenta se lleva por jugador y tic de servidor.
 */
public final class LimiteRed {

    /** Paquetes por jugador y tic de servidor. */
    private static final int POR_TIC = 20;

    /** [0] = tic de la cuenta, [1] = paquetes en él. */
    private static final Map<UUID, long[]> CUENTA = new HashMap<>();

    private LimiteRed() {}

    /** {@code true} si el paquete se procesa; {@code false} si se tira. */
    public static boolean permitir(ServerPlayer jugador) {
        // Los jugadores falsos no pasan por el límite.
        if (jugador instanceof FakePlayer) return true;

        // Counting by server tick number means the count resets each time the tick changes, not on
        // a sliding window.
        long tic = jugador.server.getTickCount();
        // Entries older than 200 ticks are only pruned once the map passes 256 players, which
        // keeps the cleanup cost off the common path.
        if (CUENTA.size() > 256) {
            CUENTA.values().removeIf(c -> c[0] < tic - 200L);
        }

        // The start value -1 never equals a real tick, so the first packet always resets the
        // count.
        long[] cuenta = CUENTA.computeIfAbsent(jugador.getUUID(), k -> new long[]{-1, 0});
        if (cuenta[0] != tic) { cuenta[0] = tic; cuenta[1] = 0; }
        // The 21st packet in the same tick returns false, and later ones in that tick do too.
        return ++cuenta[1] <= POR_TIC;
    }
}
