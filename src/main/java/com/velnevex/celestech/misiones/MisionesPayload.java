package com.velnevex.celestech.misiones;

import com.velnevex.celestech.CelesTech;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Servidor → cliente: el conjunto entero de ids de misiones completadas del jugador. El cliente pone
 * el texto de cada una.
 */
public record MisionesPayload(List<String> completadas) implements CustomPacketPayload {

    public static final Type<MisionesPayload> TYPE = new Type<>(CelesTech.id("misiones"));

    /**
     * The list is encoded as length-prefixed UTF-8 strings, in the order completadas returned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MisionesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                    MisionesPayload::completadas,
                    MisionesPayload::new);

    @Override
    public Type<MisionesPayload> type() {
        return TYPE;
    }

    /** Qué hacer al recibirlo; lo pone el lado del cliente. Por defecto no hace nada. */
    public static Consumer<MisionesPayload> alRecibir = carga -> {};

    public static void manejar(MisionesPayload carga, IPayloadContext contexto) {
        // The context is unused; the handler runs whatever alRecibir holds when the packet
        // arrives.
        alRecibir.accept(carga);
    }
}
