package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Efecto de combate del dron, servidor → clientes. El cliente lo procesa vía {@link #alRecibir}.
 *
 * <p>{@link #tipo} (una de las constantes), el {@link #pos} donde pasó, la {@link #dir} del efecto
 * y un valor {@link #extra}. Tipo y extra viajan como un byte; la dirección, en floats.
 */
public record EfectoDronPayload(int tipo, Vec3 pos, Vec3 dir, int extra) implements CustomPacketPayload {

    /** Impacto contra una criatura. */
    public static final int IMPACTO_CRIATURA = 0;
    /** Impacto contra un bloque. */
    public static final int IMPACTO_BLOQUE = 1;
    /** El dron golpea al jugador. */
    public static final int GOLPE_JUGADOR = 2;
    /** Muerte del dron. */
    public static final int MUERTE = 3;

    public static final Type<EfectoDronPayload> TYPE =
            new Type<>(CelesTech.id("efecto_dron"));

    /**
     * This is a hand-written codec, so the writer and reader must stay in the same order: tipo,
     * pos, dir, extra.
     */
    public static final StreamCodec<ByteBuf, EfectoDronPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // tipo and extra are sent as a single byte and read back as signed, so only values
                // from -128 to 127 survive. For example, 200 arrives as -56.
                buf.writeByte(p.tipo);
                // The position travels in doubles, keeping full precision.
                buf.writeDouble(p.pos.x).writeDouble(p.pos.y).writeDouble(p.pos.z);
                // The direction is narrowed to floats, which is enough for a direction.
                buf.writeFloat((float) p.dir.x).writeFloat((float) p.dir.y).writeFloat((float) p.dir.z);
                buf.writeByte(p.extra);
            },
            buf -> new EfectoDronPayload(buf.readByte(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readByte()));

    /** Lo asigna el cliente. Por defecto, no hace nada. */
    public static Consumer<EfectoDronPayload> alRecibir = p -> { };

    @Override
    public Type<EfectoDronPayload> type() {
        return TYPE;
    }

    public static void manejar(EfectoDronPayload p, IPayloadContext ctx) {
        // alRecibir is whatever the client has assigned. Before that, it is the no-op default, so
        // a received packet is discarded.
        alRecibir.accept(p);
    }

    /** A los jugadores a 64 bloques o menos de donde pasó el efecto. */
    public static void enviarCerca(ServerLevel nivel, EfectoDronPayload p) {
        // The null excluded-player argument means nobody within the 64-block radius is skipped.
        PacketDistributor.sendToPlayersNear(nivel, null, p.pos.x, p.pos.y, p.pos.z, 64, p);
    }

    /** Sólo a un jugador. */
    public static void enviarA(ServerPlayer jugador, EfectoDronPayload p) {
        PacketDistributor.sendToPlayer(jugador, p);
    }
}
