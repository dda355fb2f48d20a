/*
 * Lets a client ask the server for telemetry. The server answers with a TelemetriaPayload that
 * RegistroTelemetria.para builds for that player. enviar sends the empty request, and manejar
 * applies a per-player cooldown kept in ULTIMA before it replies.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.mejoras.RegistroTelemetria;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Cliente → servidor: pide los datos de telemetría.
 */
public record PedirTelemetriaPayload() implements CustomPacketPayload {

    public static final Type<PedirTelemetriaPayload> TYPE = new Type<>(CelesTech.id("pedir_telemetria"));

    /**
     * The request carries no data, so unit writes nothing and every decode returns the same shared
     * instance.
     */
    public static final StreamCodec<ByteBuf, PedirTelemetriaPayload> STREAM_CODEC =
            StreamCodec.unit(new PedirTelemetriaPayload());

    /** Último tic en el que cada jugador pidió telemetría. */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();

    @Override
    public Type<PedirTelemetriaPayload> type() {
        return TYPE;
    }

    public static void enviar() {
        PacketDistributor.sendToServer(new PedirTelemetriaPayload());
    }

    public static void manejar(PedirTelemetriaPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // Como mucho una respuesta cada 10 tics por jugador.
        long ahora = sp.level().getGameTime();
        Long antes = ULTIMA.get(sp.getUUID());
        // Example: after a reply at game time 100, requests at 101 through 109 are dropped and the
        // one at 110 is served. If the game time is below the stored tick, the ahora >= antes test
        // fails, so the request is served and the entry is reset.
        if (antes != null && ahora >= antes && ahora - antes < 10) return;
        // Once more than 64 players are tracked, entries older than 1200 ticks are removed before
        // the current time is stored.
        if (ULTIMA.size() > 64) ULTIMA.values().removeIf(t -> ahora - t > 1200);
        ULTIMA.put(sp.getUUID(), ahora);
        PacketDistributor.sendToPlayer(sp, new TelemetriaPayload(RegistroTelemetria.para(sp)));
    }
}
