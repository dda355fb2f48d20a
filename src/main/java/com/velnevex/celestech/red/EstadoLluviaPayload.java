/*
 * Carries the whole meteor-shower state from server to client in one packet. All six decoded
 * fields go, in record order, to GestorLluviaMeteoritos.actualizarCliente.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Estado de la lluvia de meteoritos, servidor → cliente. Se entrega tal cual a
 * {@code GestorLluviaMeteoritos#actualizarCliente}.
 */
public record EstadoLluviaPayload(boolean activa, long inicioTick, long duracion, long finReal,
                                  int semilla, List<Integer> designadoEn) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EstadoLluviaPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("estado_lluvia_meteoritos"));

    /**
     * Field order here is the wire order: the flag, three VarLongs, a VarInt seed, then
     * designadoEn as a VarInt count followed by fixed four-byte ints. VarLong and VarInt shrink
     * small non-negative values, but a negative seed always costs the full five bytes.
     */
    public static final StreamCodec<ByteBuf, EstadoLluviaPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, EstadoLluviaPayload::activa,
                    ByteBufCodecs.VAR_LONG, EstadoLluviaPayload::inicioTick,
                    ByteBufCodecs.VAR_LONG, EstadoLluviaPayload::duracion,
                    ByteBufCodecs.VAR_LONG, EstadoLluviaPayload::finReal,
                    ByteBufCodecs.VAR_INT, EstadoLluviaPayload::semilla,
                    ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.INT),
                    EstadoLluviaPayload::designadoEn,
                    EstadoLluviaPayload::new);

    @Override
    public CustomPacketPayload.Type<EstadoLluviaPayload> type() {
        return TYPE;
    }

    public static void manejar(EstadoLluviaPayload p, IPayloadContext ctx) {
        // The manager receives the decoded list itself, an ArrayList built by the codec, with no
        // copying or checks in between.
        GestorLluviaMeteoritos.actualizarCliente(p.activa(), p.inicioTick(), p.duracion(),
                p.finReal(), p.semilla(), p.designadoEn());
    }
}
