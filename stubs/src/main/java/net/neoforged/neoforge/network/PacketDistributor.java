// Stand-in for NeoForge's PacketDistributor (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Picks who a payload goes to, passes it through the wire (encoded and decoded with its registered
 * codec, see {@link NetworkRegistry#roundTrip}) and hands the copy to the {@link Sink} the host set,
 * which delivers it (e.g. through {@link NetworkRegistry#handleClientbound}). With no sink set,
 * payloads are dropped.
 */
public final class PacketDistributor {
  /** Where payloads leave: the host's connection. */
  public interface Sink {
    void toServer(CustomPacketPayload payload);
    void toPlayer(ServerPlayer player, CustomPacketPayload payload);
  }

  private static volatile Sink sink;

  private PacketDistributor() {}

  public static void setSink(Sink s) { sink = s; }
  public static Sink getSink() { return sink; }

  private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    List<CustomPacketPayload> l = new ArrayList<>(1 + payloads.length);
    l.add(payload);
    l.addAll(List.of(payloads));
    return l;
  }

  private static void toPlayers(Iterable<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    Sink s = sink;
    if (s == null) return;
    for (ServerPlayer p : players) {
      for (CustomPacketPayload c : all(payload, payloads)) s.toPlayer(p, NetworkRegistry.roundTrip(c, p.server.registryAccess()));
    }
  }

  public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    Sink s = sink;
    // Sends nothing without a server in this process, unlike NeoForge, which sends over the
    // client's connection.
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (s == null || server == null) return;
    for (CustomPacketPayload c : all(payload, payloads)) s.toServer(NetworkRegistry.roundTrip(c, server.registryAccess()));
  }

  public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    toPlayers(List.of(player), payload, payloads);
  }

  public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    toPlayers(level.players(), payload, payloads);
  }

  public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
      CustomPacketPayload payload, CustomPacketPayload... payloads) {
    List<ServerPlayer> near = new ArrayList<>();
    for (ServerPlayer p : level.players()) {
      if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) near.add(p);
    }
    toPlayers(near, payload, payloads);
  }

  public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server != null) toPlayers(server.getPlayerList().getPlayers(), payload, payloads);
  }

  /** Players whose view (the server's view distance, in chunks) reaches the chunk. */
  public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    // A square of the view distance, not NeoForge's chunk tracking.
    int view = level.getServer().getPlayerList().getViewDistance();
    List<ServerPlayer> watching = new ArrayList<>();
    for (ServerPlayer p : level.players()) {
      ChunkPos c = p.chunkPosition();
      if (Math.max(Math.abs(c.x - chunkPos.x), Math.abs(c.z - chunkPos.z)) <= view) watching.add(p);
    }
    toPlayers(watching, payload, payloads);
  }

  /** Players near enough to see the entity (the view distance), not counting the entity itself. */
  public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    if (entity.level() instanceof ServerLevel level) {
      List<ServerPlayer> l = new ArrayList<>();
      // Uses the view distance, not the entity's own tracking range as NeoForge does.
      int view = level.getServer().getPlayerList().getViewDistance();
      for (ServerPlayer p : level.players()) {
        if (p != entity && p.distanceToSqr(entity) < (view * 16.0) * (view * 16.0)) l.add(p);
      }
      toPlayers(l, payload, payloads);
    }
  }

  public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
    sendToPlayersTrackingEntity(entity, payload, payloads);
    if (entity instanceof ServerPlayer sp) sendToPlayer(sp, payload, payloads);
  }
}
