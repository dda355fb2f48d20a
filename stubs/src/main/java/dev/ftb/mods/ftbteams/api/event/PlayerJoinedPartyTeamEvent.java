// Stand-in for FTB Teams' PlayerJoinedPartyTeamEvent (FTB Teams cannot be had here): only what CelesTech calls.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

public class PlayerJoinedPartyTeamEvent extends TeamEvent {
  @Nullable private final Team previousTeam;
  private final ServerPlayer player;

  public PlayerJoinedPartyTeamEvent(Team team, @Nullable Team previousTeam, ServerPlayer player) {
    super(team);
    this.previousTeam = previousTeam; this.player = player;
  }

  @Nullable public Team getPreviousTeam() { return previousTeam; }
  public ServerPlayer getPlayer() { return player; }
}
