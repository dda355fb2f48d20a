/*
 * Carries a chat Component from server to client to be shown as an error, encoded with
 * ComponentSerialization over a RegistryFriendlyByteBuf. manejar only forwards the payload to
 * alRecibir, which does nothing by default, so nothing appears until client code replaces it.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: mensaje de error para mostrar al jugador. */
public record AvisoErrorPayload(Component texto) implements CustomPacketPayload {
    public static final Type<AvisoErrorPayload> TYPE = new Type<>(CelesTech.id("aviso_error"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AvisoErrorPayload> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, AvisoErrorPayload::texto,
            AvisoErrorPayload::new);

    @Override
    public Type<AvisoErrorPayload> type() {
        return TYPE;
    }

    /**
     * The hook holds a single handler, and the last assignment replaces any earlier one.
     */
    public static Consumer<AvisoErrorPayload> alRecibir = p -> { };

    public static void manejar(AvisoErrorPayload p, IPayloadContext ctx) {
        alRecibir.accept(p);
    }
}
