/*
 * Sends every find of a scan from server to client in one packet, using a hand-written codec. Each
 * received packet goes to the consumer in alRecibir. enviarA wraps a list in the payload and sends
 * it to one player.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Servidor → cliente: encuentros de un escaneo, todos en un solo paquete.
 */
public record ProspeccionPayload(List<Marca> marcas) implements CustomPacketPayload {

    /** Un encuentro del escaneo: dónde, y de qué tipo. */
    public record Marca(BlockPos pos, int tipo) {}

    public static final CustomPacketPayload.Type<ProspeccionPayload> TYPE = new CustomPacketPayload.Type<>(CelesTech.id("prospeccion"));

    public static final StreamCodec<ByteBuf, ProspeccionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Layout: a two-byte count, then nine bytes per mark, eight for the packed
                // position and one for the type. Three marks take 2 + 3 × 9 = 29 bytes.
                buf.writeShort(p.marcas.size());
                for (Marca m : p.marcas) {
                    buf.writeLong(m.pos().asLong());
                    // Only the low eight bits of tipo are written, and the reader sign-extends
                    // them, so a type round-trips only within -128 to 127. For example, 200 would
                    // arrive as -56.
                    buf.writeByte(m.tipo());
                }
            },
            buf -> {
                // The count is read unsigned, so it spans 0 to 65535. The list is presized to that
                // count, and the marks are read back in the order they were written.
                int n = buf.readUnsignedShort();
                List<Marca> lista = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    lista.add(new Marca(BlockPos.of(buf.readLong()), buf.readByte()));
                }
                return new ProspeccionPayload(lista);
            });

    @Override
    public CustomPacketPayload.Type<ProspeccionPayload> type() {
        return TYPE;
    }

    /** Gancho para el cliente. */
    public static Consumer<ProspeccionPayload> alRecibir
            = p -> {
    };

    public static void manejar(ProspeccionPayload p, IPayloadContext ctx) {
        alRecibir.accept(p);
    }

    /** Manda la lista completa a un jugador. */
    public static void enviarA(ServerPlayer jugador, List<Marca> marcas) {
        PacketDistributor.sendToPlayer(jugador, new ProspeccionPayload(marcas));
    }
}
