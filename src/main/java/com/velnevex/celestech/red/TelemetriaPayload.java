/*
 * Carries a player's telemetry entries from server to client and passes them to
 * RegistroTelemetria.recibir.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.mejoras.RegistroTelemetria;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: entradas de telemetría, como mucho 48. */
public record TelemetriaPayload(List<RegistroTelemetria.Entrada> entradas)
        implements CustomPacketPayload {

    public static final Type<TelemetriaPayload> TYPE = new Type<>(CelesTech.id("telemetria"));

    /**
     * list(48) caps the entry count on both ends: a list longer than 48 fails to encode on the
     * server, and a count above 48 fails to decode. Whatever builds the list must therefore trim
     * it before sending.
     */
    public static final StreamCodec<ByteBuf, TelemetriaPayload> STREAM_CODEC = StreamCodec.composite(
            RegistroTelemetria.Entrada.CODEC.apply(ByteBufCodecs.list(48)),
            TelemetriaPayload::entradas, TelemetriaPayload::new);

    @Override
    public Type<TelemetriaPayload> type() {
        return TYPE;
    }

    public static void manejar(TelemetriaPayload p, IPayloadContext ctx) {
        RegistroTelemetria.recibir(p.entradas());
    }
}
