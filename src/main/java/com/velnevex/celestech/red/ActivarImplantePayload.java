/*
 * Sends one implant activation code from client to server. On the main thread, manejar hands the
 * code unchanged to Activos.pedir for a ServerPlayer that passes LimiteRed.permitir, with no range
 * check here.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.implantes.Activos;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: el jugador pide una acción de implante activo; el servidor la resuelve. */
public record ActivarImplantePayload(int accion) implements CustomPacketPayload {
    public static final Type<ActivarImplantePayload> TYPE = new Type<>(CelesTech.id("activar_implante"));
    /**
     * A single VAR_INT field, so codes from 0 to 127 take one byte.
     */
    public static final StreamCodec<ByteBuf, ActivarImplantePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ActivarImplantePayload::accion,
            ActivarImplantePayload::new);

    @Override
    public Type<ActivarImplantePayload> type() {
        return TYPE;
    }

    public static void enviar(int accion) {
        PacketDistributor.sendToServer(new ActivarImplantePayload(accion));
    }

    static void manejar(ActivarImplantePayload p, IPayloadContext ctx) {
        // The player check and the request run on the main server thread.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer jugador && LimiteRed.permitir(jugador)) {
                Activos.pedir(jugador, p.accion());
            }
        });
    }
}
