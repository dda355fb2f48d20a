package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * La acción que hiciste en la UI viaja al servidor: un comando ({@code accion}) y un
 * argumento ({@code valor}). El servidor confirma que tienes esa máquina abierta y que
 * estás cerca; si todo cuadra, un controlador lo pasa primero a la automatización y,
 * si esta no lo atiende, la máquina decide qué hacer.
 */
public record AccionMaquinaPayload(BlockPos pos, int accion, int valor) implements CustomPacketPayload {
    /**
     * This limit is compared against distanciaAMaquina, on top of what stillValid already checks.
     */
    private static final double DISTANCIA_MAXIMA = 100.0;

    public static final Type<AccionMaquinaPayload> TYPE = new Type<>(CelesTech.id("accion_maquina"));
    public static final StreamCodec<ByteBuf, AccionMaquinaPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AccionMaquinaPayload::pos,
            ByteBufCodecs.VAR_INT, AccionMaquinaPayload::accion,
            ByteBufCodecs.VAR_INT, AccionMaquinaPayload::valor,
            AccionMaquinaPayload::new);

    @Override
    public Type<AccionMaquinaPayload> type() {
        return TYPE;
    }

    public static void enviar(BlockPos pos, int accion, int valor) {
        PacketDistributor.sendToServer(new AccionMaquinaPayload(pos, accion, valor));
    }

    public static void manejar(AccionMaquinaPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer jugador) || !LimiteRed.permitir(jugador)) {
            return;
        }
        // La máquina debe ser lo que abriste, estar cargada y cerca.
        if (!(jugador.containerMenu instanceof MenuDeMaquina menu)
                || !menu.posicionMaquina().equals(p.pos())
                || !jugador.containerMenu.stillValid(jugador)
                || !jugador.level().isLoaded(p.pos())) {
            return;
        }
        BlockEntity be = jugador.level().getBlockEntity(p.pos());
        // A missing block entity, or one that is too far away, ends the handling without doing
        // anything.
        if (be != null && !(MenuDeMaquina.distanciaAMaquina(jugador, be) > DISTANCIA_MAXIMA)) {
            if (be instanceof ControladorBE c
                    && Automatizacion.accion(c, jugador, p.accion(), p.valor())) {
                return;
            }
            if (be instanceof ConAcciones m) {
                // The action and value arrive as the client sent them, so each machine interprets
                // and validates them itself.
                m.accion(jugador, p.accion(), p.valor());
            }
        }
    }
}
