// Stand-in for FTB Teams' PlayerChangedTeamEvent (FTB Teams cannot be had here): only what CelesTech calls.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

public class PlayerChangedTeamEvent extends TeamEvent {
  @Nullable private final Team previousTeam;
  private final UUID playerId;
  @Nullable private final ServerPlayer player;

  public PlayerChangedTeamEvent(Team team, @Nullable Team previousTeam, UUID playerId, @Nullable ServerPlayer player) {
    super(team);
    this.previousTeam = previousTeam; this.playerId = playerId; this.player = player;
  }

  public Optional<Team> getPreviousTeam() { return Optional.ofNullable(previousTeam); }
  public UUID getPlayerId() { return playerId; }
  @Nullable public ServerPlayer getPlayer() { return player; }
}
