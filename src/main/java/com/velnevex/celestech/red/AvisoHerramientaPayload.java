/*
 * A server-to-client tool notice made of an icon string and three Components. As with
 * AvisoErrorPayload, manejar only passes the payload to the replaceable alRecibir hook, which does
 * nothing until client code assigns one.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C: aviso de herramienta, hermano de {@link AvisoErrorPayload} pero con
 * icono, título, texto y detalle.
 */
public record AvisoHerramientaPayload(
        String icono, Component titulo, Component texto, Component detalle) implements CustomPacketPayload {

    public static final Type<AvisoHerramientaPayload> TYPE = new Type<>(CelesTech.id("aviso_herramienta"));
    /**
     * The fields are written and read in this order (icon, title, text, detail), which must match
     * the record constructor's parameter order used to rebuild it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AvisoHerramientaPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AvisoHerramientaPayload::icono,
                    ComponentSerialization.STREAM_CODEC, AvisoHerramientaPayload::titulo,
                    ComponentSerialization.STREAM_CODEC, AvisoHerramientaPayload::texto,
                    ComponentSerialization.STREAM_CODEC, AvisoHerramientaPayload::detalle,
                    AvisoHerramientaPayload::new);

    @Override
    public Type<AvisoHerramientaPayload> type() {
        return TYPE;
    }

    /**
     * The hook holds a single consumer, and assigning a new one replaces the previous one.
     */
    public static Consumer<AvisoHerramientaPayload> alRecibir = p -> { };

    public static void manejar(AvisoHerramientaPayload p, IPayloadContext ctx) {
        alRecibir.accept(p);
    }
}
