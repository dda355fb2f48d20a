// Stand-in for Minecraft's PlayerList (the game cannot be had here): the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /** The operators (the server's ops list), by profile id. */
    private final java.util.Set<UUID> operadores = new java.util.HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** A player joins: into its level, the data sync, then PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent, then out of its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        PlayerAdvancements a = advancements.remove(player.getUUID());
        if (a != null) a.stopListening();
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player, server.getAdvancements()));
    }

    /** Adds a profile to the ops list. */
    public void op(com.mojang.authlib.GameProfile perfil) { operadores.add(perfil.getId()); }

    /**
     * Only profiles added through op count here, unlike Minecraft, which also counts the
     * single-player owner when commands are allowed.
     */
    public boolean isOp(com.mojang.authlib.GameProfile perfil) { return operadores.contains(perfil.getId()); }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Chunks around a player that are sent and kept loaded (the server.properties default). */
    public int getViewDistance() { return 10; }
}
