// Stand-in for NeoForge's PayloadRegistrar (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps, for each payload type, its codec, its direction(s) and its handler, so the host can route
 * (encode, decode, hand over) the payloads sent through {@code PacketDistributor}.
 */
public class PayloadRegistrar {
  /** One registered payload. {@code flow} is null when it goes both ways. */
  public record Registration<T extends CustomPacketPayload>(String version, CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, boolean optional) {
  }

  private static final List<Registration<?>> ALL = Collections.synchronizedList(new ArrayList<>());

  private final String version;
  private final boolean optional;

  public PayloadRegistrar(String version) { this(version, false); }
  private PayloadRegistrar(String version, boolean optional) { this.version = version; this.optional = optional; }

  /** Everything registered so far, in order. */
  public static List<Registration<?>> registrations() { synchronized (ALL) { return List.copyOf(ALL); } }

  /** The registration of a payload type id, or null. */
  public static Registration<?> find(net.minecraft.resources.ResourceLocation id) {
    synchronized (ALL) {
      for (var r : ALL) if (r.type().id().equals(id)) return r;
    }
    return null;
  }

  private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {
    // Registering is never refused once the event is over, unlike NeoForge's registrar, which
    // throws after it has been invalidated.
    if (find(type.id()) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
    ALL.add(new Registration<>(version, type, codec, handler, flow, optional));
    return this;
  }

  public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    return add(type, codec, handler, PacketFlow.SERVERBOUND);
  }

  public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    return add(type, codec, handler, PacketFlow.CLIENTBOUND);
  }

  public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
      StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    return add(type, codec, handler, null);
  }

  public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }
  public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

  /** Forgets every registration (for a host that boots more than once). */
  public static void clear() { ALL.clear(); }
}
