/*
 * Sends one player's sky from server to client as three lists: stars, discovered astro types and
 * remnants. The three decoded lists are passed together to FirmamentoCliente.actualizar.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cielo.Remanente;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Firmamento del jugador, servidor → cliente: sus estrellas, los tipos de astro que ha
 * descubierto y sus remanentes.
 */
public record FirmamentoPayload(List<EstrellaCielo> estrellas, List<TipoAstro> descubiertos,
                                List<Remanente> remanentes) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FirmamentoPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("firmamento"));

    /**
     * Each list is written as a VarInt length followed by its elements, using the element type's
     * own STREAM_CODEC. ByteBufCodecs.list() sets no practical cap on that length. The three lists
     * travel in record order, stars first.
     */
    public static final StreamCodec<ByteBuf, FirmamentoPayload> STREAM_CODEC =
            StreamCodec.composite(
                    EstrellaCielo.STREAM_CODEC.apply(ByteBufCodecs.list()), FirmamentoPayload::estrellas,
                    TipoAstro.STREAM_CODEC.apply(ByteBufCodecs.list()), FirmamentoPayload::descubiertos,
                    Remanente.STREAM_CODEC.apply(ByteBufCodecs.list()), FirmamentoPayload::remanentes,
                    FirmamentoPayload::new);

    @Override
    public CustomPacketPayload.Type<FirmamentoPayload> type() {
        return TYPE;
    }

    public static void manejar(FirmamentoPayload p, IPayloadContext ctx) {
        // All three lists reach the client in one call rather than in one packet per list.
        FirmamentoCliente.actualizar(p.estrellas(), p.descubiertos(), p.remanentes());
    }
}
