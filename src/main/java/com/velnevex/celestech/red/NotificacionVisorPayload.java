/*
 * Sends a viewer notice from server to client as a type string, the tick at which it ends and a
 * list of string arguments. Each decoded notice goes to whatever consumer is currently stored in
 * alRecibir, which does nothing by default.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: tipo, tic de fin y argumentos de un aviso en el visor. */
public record NotificacionVisorPayload(String tipo, long finTick, List<String> args)
        implements CustomPacketPayload {

    public static final Type<NotificacionVisorPayload> TYPE =
            new Type<>(CelesTech.id("notificacion_visor"));

    /**
     * finTick uses a variable-length long, so small tick counts take fewer than eight bytes. args
     * is a list with no size cap, and its entries are written as UTF-8 strings in order.
     */
    public static final StreamCodec<ByteBuf, NotificacionVisorPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, NotificacionVisorPayload::tipo,
            ByteBufCodecs.VAR_LONG, NotificacionVisorPayload::finTick,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), NotificacionVisorPayload::args,
            NotificacionVisorPayload::new);

    @Override
    public Type<NotificacionVisorPayload> type() {
        return TYPE;
    }

    /** Gancho para el cliente. */
    public static Consumer<NotificacionVisorPayload> alRecibir = p -> {
    };

    public static void manejar(NotificacionVisorPayload p, IPayloadContext ctx) {
        alRecibir.accept(p);
    }
}
