/*
 * Carries a map from player UUID to network epoch number from server to client and passes it
 * unchanged to EpocasRed.actualizarCliente.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.seguridad.EpocasRed;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Épocas de red por UUID, servidor → cliente; el cliente las guarda en {@code EpocasRed}. */
public record EpocasRedPayload(Map<UUID, Integer> epocas) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EpocasRedPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("epocas_red"));

    /**
     * The map is written as a VarInt entry count followed by each UUID and its VarInt epoch.
     * Decoding fills a new HashMap, so entry order is not kept, and a UUID repeated on the wire
     * keeps its last value.
     */
    public static final StreamCodec<ByteBuf, EpocasRedPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.map(HashMap::new, UUIDUtil.STREAM_CODEC, ByteBufCodecs.VAR_INT),
                    EpocasRedPayload::epocas,
                    EpocasRedPayload::new);

    @Override
    public CustomPacketPayload.Type<EpocasRedPayload> type() {
        return TYPE;
    }

    public static void manejar(EpocasRedPayload p, IPayloadContext ctx) {
        EpocasRed.actualizarCliente(p.epocas());
    }
}
