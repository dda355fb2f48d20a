package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paquete cliente → servidor del click contra el holograma del monitor de una máquina. El
 * servidor comprueba él mismo que el rayo de la vista del jugador corta el monitor: el cliente no
 * dicta dónde pulsó, sólo la máquina y la mano.
 */
public record HologramaPayload(BlockPos pos, boolean manoPrincipal) implements CustomPacketPayload {

    /** Alcance del click hacia el holograma. */
    public static final double ALCANCE = 6.0;

    public static final CustomPacketPayload.Type<HologramaPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("holograma"));

    public static final StreamCodec<ByteBuf, HologramaPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HologramaPayload::pos,
                    ByteBufCodecs.BOOL, HologramaPayload::manoPrincipal,
                    HologramaPayload::new);

    @Override
    public CustomPacketPayload.Type<HologramaPayload> type() {
        return TYPE;
    }

    public static void enviar(BlockPos pos, InteractionHand mano) {
        PacketDistributor.sendToServer(
                new HologramaPayload(pos, mano == InteractionHand.MAIN_HAND));
    }

    public static void manejar(HologramaPayload p, IPayloadContext ctx) {
        // Silently ignore packets that do not come from a server-side player or that exceed the
        // rate limit.
        if (!(ctx.player() instanceof ServerPlayer jugador)
                || !LimiteRed.permitir(jugador)) return; // límite de red por jugador
        // 1) La máquina tiene que estar cargada y formada, con el monitor en el aire.
        if (!jugador.level().isLoaded(p.pos()) || jugador.isSpectator()) return;
        // Only controllers have a monitor, so any other block entity is ignored.
        if (!(jugador.level().getBlockEntity(p.pos()) instanceof ControladorBE maquina)) return;
        Monitor m = maquina.monitor();
        // An unformed machine, a missing monitor, or a monitor that is not in the air all ignore
        // the click.
        if (!maquina.isFormado() || m == null || !m.enElAire()) return;
        // 2) Rayo de la vista del jugador (7.5 bloques) contra el monitor: si no lo corta, no hay click.
        Vec3 ojos = jugador.getEyePosition();
        // The ray is rebuilt from the server's own eye position and look angle, so the client
        // cannot choose where it hit.
        Vec3 hasta = ojos.add(jugador.getLookAngle().scale(7.5));
        // A negative result from corte means the ray missed the monitor.
        if (m.corte(p.pos(), maquina.giroFrente(), ojos, hasta) < 0) return;
        // 3) Click: lo resuelve la máquina con la mano indicada.
        maquina.usarDesdeHolograma(jugador,
                p.manoPrincipal() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }
}
