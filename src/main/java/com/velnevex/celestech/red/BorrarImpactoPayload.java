package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.item.HolotabletaItem;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: pide borrar un impacto del registro de meteoritos. El servidor es
 * quien decide si se permite; el cliente solo pide.
 */
public record BorrarImpactoPayload(UUID id) implements CustomPacketPayload {
    public static final Type<BorrarImpactoPayload> TYPE = new Type<>(CelesTech.id("borrar_impacto"));
    public static final StreamCodec<ByteBuf, BorrarImpactoPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, BorrarImpactoPayload::id,
            BorrarImpactoPayload::new);

    @Override
    public Type<BorrarImpactoPayload> type() {
        return TYPE;
    }

    public static void enviar(UUID id) {
        PacketDistributor.sendToServer(new BorrarImpactoPayload(id));
    }

    public static void manejar(BorrarImpactoPayload p, IPayloadContext ctx) {
        // Packets from anything other than a server player are discarded.
        if (ctx.player() instanceof ServerPlayer jugador) {
            borrar(jugador, p.id());
        }
    }

    /**
     * Borra un impacto a nombre de un jugador, con la MISMA validación que el
     * paquete. Devuelve true si se borró; nunca se borra uno que esté en vuelo.
     */
    public static boolean borrar(ServerPlayer jugador, UUID id) {
        // The limiter comes first, so requests rejected by frequency consume no more work. A dead
        // player cannot delete either.
        if (!LimiteRed.permitir(jugador) || !jugador.isAlive()) {
            return false;
        }
        // Hace falta llevar una holotableta en el inventario.
        if (!jugador.getInventory().hasAnyMatching(
                p -> p.getItem() instanceof HolotabletaItem)) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.meteorito.borrar_sin_tableta"));
            return false;
        }

        RegistroMeteoritos registro = RegistroMeteoritos.de(jugador.server);
        // If an impact with that id is in flight, deletion is refused. If the id does not exist,
        // the decision passes to registro.borrar.
        if (registro.lista().stream().anyMatch(i -> i.id().equals(id) && i.enVuelo())) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.meteorito.borrar_en_vuelo"));
            return false;
        }
        // The return value comes from the registry. It is false if there was nothing to delete.
        return registro.borrar(jugador.server, id);
    }
}
