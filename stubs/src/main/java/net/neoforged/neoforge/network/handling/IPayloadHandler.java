// Stand-in for NeoForge's IPayloadHandler (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
  void handle(T payload, IPayloadContext context);
}
