// Stand-in for FTB Teams' Team (FTB Teams cannot be had here): only what CelesTech calls.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player's own team or a party several players share. */
public interface Team {
  UUID getId();
  String getShortName();
  Component getName();
  Set<UUID> getMembers();
  Collection<ServerPlayer> getOnlineMembers();
  boolean isPartyTeam();
  boolean isPlayerTeam();
}
