/*
 * Defines an empty client-to-server request to open the Library. It carries no data, so a unit
 * codec always decodes to a fresh instance. enviar sends it from the client. On the server,
 * manejar opens BibliotecaMenu only for a ServerPlayer that passes LimiteRed.permitir and for whom
 * Colocacion.ensamblador returns something non-empty.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ensamblador.BibliotecaMenu;
import com.velnevex.celestech.ensamblador.Colocacion;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: el jugador pide abrir la Biblioteca; requiere un ensamblador. */
public record AbrirBibliotecaPayload() implements CustomPacketPayload {
    public static final Type<AbrirBibliotecaPayload> TYPE = new Type<>(CelesTech.id("abrir_biblioteca"));
    public static final StreamCodec<ByteBuf, AbrirBibliotecaPayload> STREAM_CODEC =
            StreamCodec.unit(new AbrirBibliotecaPayload());

    @Override
    public Type<AbrirBibliotecaPayload> type() {
        return TYPE;
    }

    public static void enviar() {
        PacketDistributor.sendToServer(new AbrirBibliotecaPayload());
    }

    public static void manejar(AbrirBibliotecaPayload p, IPayloadContext ctx) {
        // Short-circuiting means the assembler lookup runs only after the rate check passes.
        if (ctx.player() instanceof ServerPlayer jugador && LimiteRed.permitir(jugador)) {
            if (!Colocacion.ensamblador(jugador).isEmpty()) {
                BibliotecaMenu.abrir(jugador);
            }
        }
    }
}
