// Stand-in for FTB Teams' TeamManager (FTB Teams cannot be had here): only what CelesTech calls.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public interface TeamManager {
  Collection<Team> getTeams();
  Optional<Team> getTeamByID(UUID teamId);
  /** The player's current team: their party if in one, else their own player team. */
  Optional<Team> getTeamForPlayerID(UUID playerId);

  default Optional<Team> getTeamForPlayer(ServerPlayer player) { return getTeamForPlayerID(player.getUUID()); }
  default boolean arePlayersInSameTeam(UUID a, UUID b) {
    return getTeamForPlayerID(a).flatMap(t -> getTeamForPlayerID(b).map(u -> u.getId().equals(t.getId()))).orElse(false);
  }
}
