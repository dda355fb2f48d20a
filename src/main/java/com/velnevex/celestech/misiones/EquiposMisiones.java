package com.velnevex.celestech.misiones;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Quién comparte el progreso: los compañeros de equipo. Lo usa {@link CompartirMisiones}.
 */
public interface EquiposMisiones {
    /** El equipo del jugador, o vacío si no tiene. */
    Optional<UUID> equipoDe(ServerPlayer jugador);

    /** Los miembros conectados del equipo. */
    Collection<ServerPlayer> conectados(UUID equipo);
}
