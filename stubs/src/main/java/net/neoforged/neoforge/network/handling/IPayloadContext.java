// Stand-in for NeoForge's IPayloadContext (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * What a payload handler knows about the packet it got; the host makes one per delivered payload
 * (on the server {@link #player()} is the sender, on the client the local player).
 */
public interface IPayloadContext {
  Player player();
  /** Runs the task on the receiving side's main thread. */
  CompletableFuture<Void> enqueueWork(Runnable task);
  /** Sends a payload back the way this one came. */
  void reply(CustomPacketPayload payload);
  PacketFlow flow();
  void disconnect(net.minecraft.network.chat.Component reason);
}
