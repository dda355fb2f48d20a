package com.velnevex.celestech.integracion.ftbteams;

import com.velnevex.celestech.misiones.EquiposMisiones;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Los equipos de FTB Teams para compartir misiones: solo cuentan los grupos (party), no el
 * equipo propio que FTB Teams da a cada jugador. Solo se crea con la puerta
 * {@link PuertaFtbTeams#activa()} ya verificada.
 */
public final class ProveedorFtbTeams implements EquiposMisiones {

    @Override
    public Optional<UUID> equipoDe(ServerPlayer jugador) {
        // A player's own solo team is filtered out and gives an empty result, so missions are
        // shared only inside parties.
        return FTBTeamsAPI.api().getManager().getTeamForPlayer(jugador)
                .filter(Team::isPartyTeam)
                .map(Team::getId);
    }

    @Override
    public Collection<ServerPlayer> conectados(UUID equipo) {
        // An unknown team id gives an empty list, never null.
        return FTBTeamsAPI.api().getManager().getTeamByID(equipo)
                .map(Team::getOnlineMembers)
                .orElse(List.of());
    }
}
