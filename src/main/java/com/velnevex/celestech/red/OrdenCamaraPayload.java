/*
 * Applies an orientation sent by the server to the camera of the block entity at the given
 * position on the client. It leaves the camera alone when the local player is its operator.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.ConCamara;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: orientación de la cámara de una máquina. */
public record OrdenCamaraPayload(BlockPos pos, float giro, float elevacion)
        implements CustomPacketPayload {

    public static final Type<OrdenCamaraPayload> TYPE = new Type<>(CelesTech.id("orden_camara"));

    public static final StreamCodec<ByteBuf, OrdenCamaraPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OrdenCamaraPayload::pos,
            ByteBufCodecs.FLOAT, OrdenCamaraPayload::giro,
            ByteBufCodecs.FLOAT, OrdenCamaraPayload::elevacion, OrdenCamaraPayload::new);

    @Override
    public Type<OrdenCamaraPayload> type() {
        return TYPE;
    }

    public static void manejar(OrdenCamaraPayload p, IPayloadContext ctx) {
        Player jugador = ctx.player();
        // Checking isLoaded first drops a packet for a position outside the loaded area before the
        // block entity lookup. A block there that is not a ConCamara is dropped as well.
        if (!jugador.level().isLoaded(p.pos())) return;
        if (!(jugador.level().getBlockEntity(p.pos()) instanceof ConCamara casco)) return;
        // Quien maneja la cámara no recibe la orientación del servidor.
        if (casco.camara().esOperador(jugador.getUUID())) return;
        // giro and elevacion are written straight into the camera's fields, and each replaces the
        // previous value with no smoothing or range check here.
        casco.camara().giro = p.giro();
        casco.camara().elevacion = p.elevacion();
    }
}
