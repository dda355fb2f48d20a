package com.velnevex.celestech.integracion.ftbteams;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.misiones.CompartirMisiones;

import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Pega de "Misiones en grupo" con FTB Teams. Solo debe llamarse con la puerta
 * {@link PuertaFtbTeams#activa()} ya verificada: las clases de FTB Teams se
 * cargan recien al ejecutarse este metodo.
 */
public final class IntegracionFtbTeams {

    /**
     * Static holder only; never instantiated, so the FTB Teams types stay unloaded until registrar
     * runs.
     */
    private IntegracionFtbTeams() {
    }

    /** Conecta FTB Teams con el compartir de misiones. */
    public static void registrar() {
        // The provider is set before the listeners are registered, so a team event never reaches
        // CompartirMisiones without an FTB Teams provider in place.
        CompartirMisiones.equipos = new ProveedorFtbTeams();

        // Al unirse a un equipo o cambiar de equipo: sincronizar las misiones
        // del jugador con las del equipo nuevo.
        TeamEvent.PLAYER_JOINED_PARTY.register((Consumer<PlayerJoinedPartyTeamEvent>)
                e -> CompartirMisiones.sincronizar(e.getPlayer(), Optional.of(e.getTeam().getId())));
        // Both events pass the new team's id, so a switch re-syncs exactly like a first join.
        TeamEvent.PLAYER_CHANGED.register((Consumer<PlayerChangedTeamEvent>)
                e -> CompartirMisiones.sincronizar(e.getPlayer(), Optional.of(e.getTeam().getId())));

        // Logged once per call; calling registrar twice would register the listeners twice.
        CelesTech.LOGGER.info("Misiones en grupo: conectadas con FTB Teams");
    }
}
