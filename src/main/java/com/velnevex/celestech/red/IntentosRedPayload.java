/*
 * Carries one network's UUID and its list of recorded attempts from server to client. The codec
 * writes the UUID first and then the list. On arrival the handler passes both straight to
 * RegistroIntentos.actualizarCliente.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.seguridad.RegistroIntentos;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: instantánea de los intentos registrados de una red. */
public record IntentosRedPayload(UUID red, List<RegistroIntentos.Intento> intentos) implements CustomPacketPayload {

    public static final Type<IntentosRedPayload> TYPE = new Type<>(CelesTech.id("intentos_red"));

    /**
     * Decoding rebuilds the list through ArrayList::new, so the client gets an ArrayList whatever
     * list type the server encoded. The field order here must match the record's constructor
     * order.
     */
    public static final StreamCodec<ByteBuf, IntentosRedPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, IntentosRedPayload::red,
            ByteBufCodecs.collection(ArrayList::new, RegistroIntentos.Intento.STREAM_CODEC),
            IntentosRedPayload::intentos,
            IntentosRedPayload::new);

    @Override
    public Type<IntentosRedPayload> type() {
        return TYPE;
    }

    public static void manejar(IntentosRedPayload p, IPayloadContext ctx) {
        RegistroIntentos.actualizarCliente(p.red(), p.intentos());
    }
}
