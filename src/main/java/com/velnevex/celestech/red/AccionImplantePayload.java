/*
 * Carries a surgery-chair implant request from client to server as an action code, a slot index
 * and a family name. instalar and desinstalar fill the field their action does not use with a
 * fixed filler. manejar runs on the server's main thread through enqueueWork. It drops players
 * that fail LimiteRed.permitir or have no SillaCirugiaMenu open, then passes the menu's tier to
 * OperacionesImplantes.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.implantes.OperacionesImplantes;
import com.velnevex.celestech.silla.SillaCirugiaMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: la jugada de implantes (instalar desde una ranura, o desinstalar
 *  una familia). Solo con la silla de cirugía abierta. */
public record AccionImplantePayload(int accion, int ranura, String familia) implements CustomPacketPayload {
    /**
     * These are the only two action codes; manejar ignores any other value.
     */
    public static final int INSTALAR = 0;
    public static final int DESINSTALAR = 1;

    public static final Type<AccionImplantePayload> TYPE = new Type<>(CelesTech.id("accion_implante"));
    public static final StreamCodec<ByteBuf, AccionImplantePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AccionImplantePayload::accion,
            ByteBufCodecs.VAR_INT, AccionImplantePayload::ranura,
            ByteBufCodecs.STRING_UTF8, AccionImplantePayload::familia,
            AccionImplantePayload::new);

    @Override
    public Type<AccionImplantePayload> type() {
        return TYPE;
    }

    public static void instalar(int ranura) {
        PacketDistributor.sendToServer(new AccionImplantePayload(INSTALAR, ranura, ""));
    }

    public static void desinstalar(String familia) {
        PacketDistributor.sendToServer(new AccionImplantePayload(DESINSTALAR, 0, familia));
    }

    static void manejar(AccionImplantePayload p, IPayloadContext ctx) {
        // enqueueWork moves the checks and the operation onto the main server thread, where the
        // open menu and inventory are read.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer jugador) || !LimiteRed.permitir(jugador)) {
                return;
            }
            if (!(jugador.containerMenu instanceof SillaCirugiaMenu menu)) {
                return;
            }
            if (p.accion() == INSTALAR) {
                // The tier comes from the open menu, since the packet carries none.
                OperacionesImplantes.instalar(jugador, menu.tier(), p.ranura());
            } else if (p.accion() == DESINSTALAR) {
                OperacionesImplantes.desinstalar(jugador, menu.tier(), p.familia());
            }
        });
    }
}
