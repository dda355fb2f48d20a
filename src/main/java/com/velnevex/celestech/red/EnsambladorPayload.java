/*
 * Carries a client request to place or pick up an assembler structure at a block position. The
 * server handler applies the per-player rate limit and then hands the request to
 * Colocacion.colocar or Colocacion.recoger. The facing travels as Direction's 2D data value and is
 * rebuilt on the server.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ensamblador.Colocacion;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * frente holds the horizontal facing as an int. recoger chooses the action: true picks up and
 * false places.
 */
public record EnsambladorPayload(BlockPos pos, int frente, boolean recoger) implements CustomPacketPayload {

    public static final Type<EnsambladorPayload> TYPE =
            new Type<>(CelesTech.id("ensamblador"));

    public static final StreamCodec<ByteBuf, EnsambladorPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, EnsambladorPayload::pos,
                    ByteBufCodecs.VAR_INT, EnsambladorPayload::frente,
                    ByteBufCodecs.BOOL, EnsambladorPayload::recoger,
                    EnsambladorPayload::new);

    @Override
    public Type<EnsambladorPayload> type() {
        return TYPE;
    }

    public static void enviar(BlockPos pos, Direction frente, boolean recoger) {
        PacketDistributor.sendToServer(new EnsambladorPayload(pos, frente.get2DDataValue(), recoger));
    }

    public static void manejar(EnsambladorPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer jugador)
                || !LimiteRed.permitir(jugador)) return; // límite de red por jugador
        // Only recoger picks the branch, so frente is ignored on pickup. On placement,
        // from2DDataValue reduces the value modulo 4, so any int the client sends becomes one of
        // the four horizontal directions; for example, 6 becomes 2, which is north.
        if (p.recoger()) {
            Colocacion.recoger(jugador, p.pos());
        } else {
            // El frente viaja como valor 2D de Direction.
            Colocacion.colocar(jugador, p.pos(), Direction.from2DDataValue(p.frente()));
        }
    }
}
