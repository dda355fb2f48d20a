// Stand-in for FTB Teams' TeamEvent (FTB Teams cannot be had here): only what CelesTech calls.
package dev.ftb.mods.ftbteams.api.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.function.Consumer;

/** An event about a team; the static fields are the events mods listen to. */
public class TeamEvent {
  public static final Event<Consumer<PlayerJoinedPartyTeamEvent>> PLAYER_JOINED_PARTY = EventFactory.createConsumerLoop();
  public static final Event<Consumer<PlayerChangedTeamEvent>> PLAYER_CHANGED = EventFactory.createConsumerLoop();

  private final Team team;

  public TeamEvent(Team team) { this.team = team; }

  public Team getTeam() { return team; }
}
