package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.CamaraMaquina;
import com.velnevex.celestech.maquina.ConCamara;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paquete cliente → servidor de la cámara de una máquina. Un solo tipo cubre entrar, salir,
 * orientar y fijar el objetivo; el servidor lo revalida todo. {@code pos} es la máquina;
 * {@code tipo} una de las constantes; {@code giro}/{@code elevacion} sólo importan para
 * {@link #ORDEN}.
 */
public record CamaraPayload(BlockPos pos, int tipo, float giro, float elevacion)
        implements CustomPacketPayload {

    /** Entrar en la cámara. */
    public static final int ENTRAR = 0;
    /** Soltar la cámara. */
    public static final int SALIR = 1;
    /** Orientar la máquina — sólo la acepta el operador. */
    public static final int ORDEN = 2;
    /** Fijar el objetivo desde la cámara (sólo el operador). */
    public static final int FIJAR = 3;

    /**
     * Channel id for the camera packet; the server and client must register the same id or the
     * packet is not recognised.
     */
    public static final CustomPacketPayload.Type<CamaraPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("camara"));

    /**
     * Wire order is pos, tipo, giro, elevacion, and both sides must read in that order. VAR_INT
     * keeps the small tipo constants to one byte.
     */
    public static final StreamCodec<ByteBuf, CamaraPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, CamaraPayload::pos,
                    ByteBufCodecs.VAR_INT, CamaraPayload::tipo,
                    ByteBufCodecs.FLOAT, CamaraPayload::giro,
                    ByteBufCodecs.FLOAT, CamaraPayload::elevacion,
                    CamaraPayload::new);

    @Override
    public CustomPacketPayload.Type<CamaraPayload> type() {
        return TYPE;
    }

    /** Atajo del cliente: envía el paquete al servidor. */
    public static void enviar(BlockPos pos, int tipo, float giro, float elevacion) {
        PacketDistributor.sendToServer(new CamaraPayload(pos, tipo, giro, elevacion));
    }

    /**
     * Every branch returns silently on any failed check, so an invalid packet changes nothing and
     * sends no reply, except for the two explicit notices below.
     */
    public static void manejar(CamaraPayload p, IPayloadContext ctx) {
        // Only packets from a server-side player that are within the per-player rate limit get
        // past this point.
        if (!(ctx.player() instanceof ServerPlayer jugador)
                || !LimiteRed.permitir(jugador)) return; // límite de red por jugador
        // 1) La máquina tiene que estar cargada y tener cámara; los espectadores no cuentan.
        if (!jugador.level().isLoaded(p.pos()) || jugador.isSpectator()) return;
        // The machine only needs a camera to be handled here; being a controller matters only for
        // the permission check below.
        if (!(jugador.level().getBlockEntity(p.pos()) instanceof ConCamara maquina)) return;
        CamaraMaquina camara = maquina.camara();
        // 2) Salir no necesita alcance ni permiso: así siempre se puede soltar la cámara.
        if (p.tipo() == CamaraPayload.SALIR) {
            // This runs before the range and permission checks so that a player who has moved away
            // or lost permission can still release the camera.
            camara.salir(jugador);
            return;
        }
        // 3) Lo demás exige estar a 12 bloques como mucho y, si la máquina es un controlador,
        //    el permiso OPERAR_MAQUINA.
        if (jugador.distanceToSqr(p.pos().getCenter()) > 12.0 * 12.0) return;
        if (maquina instanceof ControladorBE c
                && !SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.OPERAR_MAQUINA)) {
            // Only an attempt to enter reports the denial. Denied ORDEN and FIJAR packets are
            // dropped without a message, which avoids a notice on every orientation packet.
            if (p.tipo() == CamaraPayload.ENTRAR) {
                SeguridadRed.notificarAccesoDenegado(jugador, c, PermisoSeguridad.OPERAR_MAQUINA);
            }
            return;
        }
        // Any unknown tipo value falls through to the empty default.
        switch (p.tipo()) {
            case CamaraPayload.ENTRAR -> {
                // si la cámara está ocupada, se avisa al jugador
                if (!camara.entrar(jugador)) {
                    AvisoError.enviar(jugador, Component.translatable(
                                    "mensaje.celestech.camara.ocupada")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
            case CamaraPayload.ORDEN -> {
                // sólo el operador orienta la máquina
                if (camara.esOperador(jugador.getUUID())) {
                    // The server applies giro and elevacion only when the sender is the current
                    // operator, so other players cannot steer the machine.
                    camara.ordenar(jugador, p.giro(), p.elevacion());
                }
            }
            case CamaraPayload.FIJAR -> {
                // sólo el operador fija; el objetivo lo resuelve el servidor (fijarDesdeCamara),
                // el cliente no lo manda.
                if (!camara.esOperador(jugador.getUUID())) return;
                // A non-null result is the reason fixing failed; a null result means fixing
                // succeeded.
                Component motivo = maquina.fijarDesdeCamara(jugador);
                if (motivo != null) {
                    // copy() styles a new component, which leaves the returned motivo unchanged.
                    AvisoError.enviar(jugador, motivo.copy().withStyle(ChatFormatting.YELLOW));
                }
            }
            default -> {
            }
        }
    }
}
