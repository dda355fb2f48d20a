package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paquete cliente → servidor que cierra o abre el candado de la máquina cuyo menú tiene abierto el
 * jugador. {@code pos} es el controlador de la máquina ({@code MenuDeMaquina#posicionMaquina}).
 */
public record CandadoMaquinaPayload(BlockPos pos, boolean cerrar) implements CustomPacketPayload {

    /** Límite para {@code MenuDeMaquina#distanciaAMaquina}. */
    private static final double DISTANCIA_MAXIMA = 100.0;

    public static final CustomPacketPayload.Type<CandadoMaquinaPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("candado_maquina"));

    public static final StreamCodec<ByteBuf, CandadoMaquinaPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CandadoMaquinaPayload::pos,
            ByteBufCodecs.BOOL, CandadoMaquinaPayload::cerrar,
            CandadoMaquinaPayload::new);

    @Override
    public CustomPacketPayload.Type<CandadoMaquinaPayload> type() {
        return TYPE;
    }

    /** Atajo del cliente: envía el paquete al servidor. */
    public static void enviar(BlockPos pos, boolean cerrar) {
        PacketDistributor.sendToServer(new CandadoMaquinaPayload(pos, cerrar));
    }

    /**
     * Criterio del cierre y la apertura: sólo el propietario, o un operador del servidor en
     * creativo. Una máquina sin propietario no se puede mover.
     */
    public static boolean puedeMover(Player jugador, ControladorBE maquina) {
        // A machine with no owner returns false even for an operator in creative, so its lock
        // cannot be changed at all.
        return maquina.propietario() != null
                && (jugador.getUUID().equals(maquina.propietario())
                        || SeguridadRed.operadorEnCreativo(jugador));
    }

    public static void manejar(CandadoMaquinaPayload p, IPayloadContext ctx) {
        // Silently ignore packets that do not come from a server-side player or that exceed the
        // rate limit.
        if (!(ctx.player() instanceof ServerPlayer jugador)
                || !LimiteRed.permitir(jugador)) return; // límite de red por jugador
        // 1) La máquina tiene que ser la del menú abierto: si el paquete nombra otra, no toca.
        if (!(jugador.containerMenu instanceof MenuDeMaquina menu)
                || !menu.posicionMaquina().equals(p.pos())) return;
        // Checking stillValid and isLoaded before reading the block entity keeps a stale menu or
        // an unloaded chunk from reaching the lock.
        if (!jugador.containerMenu.stillValid(jugador)
                || !jugador.level().isLoaded(p.pos())) return;
        BlockEntity be = jugador.level().getBlockEntity(p.pos());
        // Positions that are not a controller, such as a broken or replaced block, are ignored.
        if (!(be instanceof ControladorBE c)) return;
        // 2) Rango.
        if (MenuDeMaquina.distanciaAMaquina(jugador, be) > DISTANCIA_MAXIMA) return;
        // 3) Quién. La terminal de seguridad no lleva candado.
        if (c instanceof TerminalSeguridadBE) return;
        // Only this permission check tells the player why nothing happened. The earlier checks
        // fail silently.
        if (!puedeMover(jugador, c)) {
            AvisoError.enviar(jugador,
                    Component.translatable("seguridad.celestech.candado.solo_dueno"));
            return;
        }
        // 4) Estado: pedir el estado que ya hay no es un error, simplemente no hay nada que hacer.
        if (c.bloqueada() == p.cerrar()) return;
        // The state is changed first, and the action-bar message and sound are produced only after
        // it actually changes.
        c.ponerBloqueada(p.cerrar());
        // Aviso en la barra de acción.
        jugador.displayClientMessage(Component.translatable(p.cerrar()
                        ? "seguridad.celestech.candado.cerrada"
                        : "seguridad.celestech.candado.abierta"), true);
        // Sonido de puerta de hierro: cerrar o abrir según lo pedido.
        jugador.level().playSound(null, p.pos(),
                p.cerrar() ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 0.6f, 1.5f);
    }
}
