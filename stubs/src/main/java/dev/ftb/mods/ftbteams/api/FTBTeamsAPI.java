// Stand-in for FTB Teams' FTBTeamsAPI (FTB Teams cannot be had here): in-memory teams, only what CelesTech calls.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.event.PlayerChangedTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FTBTeamsAPI {
  public static final String MOD_ID = "ftbteams";
  private static final API INSTANCE = new API();

  private FTBTeamsAPI() {}

  public static API api() { return INSTANCE; }

  public static final class API {
    private final Manager manager = new Manager();

    /**
     * This always gives true in this stub, while FTB Teams gives false until its team manager has
     * loaded with the server.
     */
    public boolean isManagerLoaded() { return true; }
    public TeamManager getManager() { return manager; }

    /**
     * Stand-in helper (the real mod does this through its commands): puts the player in the party
     * (made when the id is new) and fires PLAYER_JOINED_PARTY and PLAYER_CHANGED.
     */
    public Team joinParty(ServerPlayer player, UUID partyId, String name) {
      Optional<Team> before = manager.getTeamForPlayerID(player.getUUID());
      Party p = manager.parties.computeIfAbsent(partyId, id -> new Party(id, name, player.server));
      manager.parties.values().forEach(o -> o.members.remove(player.getUUID()));
      p.members.add(player.getUUID());
      Team previous = before.orElse(null);
      TeamEvent.PLAYER_JOINED_PARTY.invoker().accept(new PlayerJoinedPartyTeamEvent(p, previous, player));
      TeamEvent.PLAYER_CHANGED.invoker().accept(new PlayerChangedTeamEvent(p, previous, player.getUUID(), player));
      return p;
    }
  }

  private static final class Manager implements TeamManager {
    final Map<UUID, Party> parties = new LinkedHashMap<>();

    /**
     * Only parties are listed in this stub, while FTB Teams also lists each player's own player
     * team.
     */
    @Override public Collection<Team> getTeams() { return new ArrayList<>(parties.values()); }
    @Override public Optional<Team> getTeamByID(UUID teamId) { return Optional.ofNullable(parties.get(teamId)); }
    /**
     * A player in no party gets an empty Optional in this stub, while FTB Teams gives them their
     * own player team.
     */
    @Override public Optional<Team> getTeamForPlayerID(UUID playerId) {
      for (Party p : parties.values()) if (p.members.contains(playerId)) return Optional.of(p);
      return Optional.empty();
    }
  }

  private static final class Party implements Team {
    final UUID id;
    final String name;
    final MinecraftServer server;
    final Set<UUID> members = new LinkedHashSet<>();

    Party(UUID id, String name, MinecraftServer server) { this.id = id; this.name = name; this.server = server; }

    @Override public UUID getId() { return id; }
    @Override public String getShortName() { return name; }
    @Override public Component getName() { return Component.literal(name); }
    @Override public Set<UUID> getMembers() { return Set.copyOf(members); }
    @Override public Collection<ServerPlayer> getOnlineMembers() {
      List<ServerPlayer> l = new ArrayList<>();
      for (UUID u : members) {
        @Nullable ServerPlayer p = server.getPlayerList().getPlayer(u);
        if (p != null) l.add(p);
      }
      return l;
    }
    @Override public boolean isPartyTeam() { return true; }
    @Override public boolean isPlayerTeam() { return false; }
  }
}
