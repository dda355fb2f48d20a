// Stand-in for NeoForge's NetworkRegistry (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wire and the receiving end of the loopback connection: payloads are encoded and decoded with
 * the codec registered for their type, then handed to the handler registered for their direction,
 * on the calling (main) thread.
 */
public final class NetworkRegistry {
  private static final Logger LOG = LoggerFactory.getLogger("NetworkRegistry");

  private NetworkRegistry() {}

  private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload) {
    var r = PayloadRegistrar.find(payload.type().id());
    if (r == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
    return r;
  }

  /** What crosses the wire: the payload written with its codec and read back as a new object. */
  @SuppressWarnings("unchecked")
  public static CustomPacketPayload roundTrip(CustomPacketPayload payload, RegistryAccess access) {
    var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration(payload).codec();
    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
    try {
      codec.encode(buf, payload);
      return codec.decode(buf);
    } finally {
      buf.release();
    }
  }

  /** Runs the playToServer (or bidirectional) handler for a payload the client of {@code sender} sent. */
  public static void handleServerbound(ServerPlayer sender, CustomPacketPayload payload) {
    handle(payload, new Context(sender, PacketFlow.SERVERBOUND));
  }

  /** Runs the playToClient (or bidirectional) handler for a payload that reached the client's {@code player}. */
  public static void handleClientbound(Player player, CustomPacketPayload payload) {
    handle(payload, new Context(player, PacketFlow.CLIENTBOUND));
  }

  @SuppressWarnings("unchecked")
  private static void handle(CustomPacketPayload payload, Context ctx) {
    var r = registration(payload);
    if (r.flow() != null && r.flow() != ctx.flow()) {
      throw new IllegalStateException("Payload " + payload.type().id() + " is registered " + r.flow() + ", received " + ctx.flow());
    }
    ((IPayloadHandler<CustomPacketPayload>) r.handler()).handle(payload, ctx);
  }

  private record Context(Player player, PacketFlow flow) implements IPayloadContext {
    @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
      try {
        task.run();
        return CompletableFuture.completedFuture(null);
      } catch (RuntimeException e) {
        LOG.error("Payload work failed", e);
        return CompletableFuture.failedFuture(e);
      }
    }

    @Override public void reply(CustomPacketPayload payload) {
      if (flow == PacketFlow.SERVERBOUND) PacketDistributor.sendToPlayer((ServerPlayer) player, payload);
      else PacketDistributor.sendToServer(payload);
    }

    /**
     * Only logs the reason here; NeoForge closes the connection with it.
     */
    @Override public void disconnect(Component reason) { LOG.warn("Disconnect requested: {}", reason.getString()); }
  }
}
