package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.item.ChipVisorItem;
import com.velnevex.celestech.visor.EventosVisor;
import com.velnevex.celestech.visor.VisorDatos;
import com.velnevex.celestech.visor.VisorMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Acción del visor pedida desde el cliente. La lógica de cada acción se ejecuta en el servidor.
 */
public record VisorAccionPayload(int accion, int dato) implements CustomPacketPayload {

    /**
     * Action codes travel as a VarInt and are matched by value on the server, so client and server
     * must agree on these numbers; an unknown code is silently ignored.
     */
    public static final int ALTERNAR = 0;
    public static final int ABRIR = 1;
    /** Activa o desactiva el chip de la ranura {@code dato}, sin cerrar el menú. */
    public static final int ALTERNAR_CHIP = 2;
    /** Lanza una prospección. */
    public static final int PROSPECTAR = 3;

    public static final CustomPacketPayload.Type<VisorAccionPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("visor_accion"));

    /**
     * The field order here is the wire order: accion first, then dato. Reordering breaks
     * compatibility with peers that use the other order.
     */
    public static final StreamCodec<ByteBuf, VisorAccionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, VisorAccionPayload::accion,
                    ByteBufCodecs.VAR_INT, VisorAccionPayload::dato,
                    VisorAccionPayload::new);

    @Override
    public CustomPacketPayload.Type<VisorAccionPayload> type() {
        return TYPE;
    }

    /** Lanza la acción sin dato. */
    public static void enviar(int accion) {
        // Actions that take no data send 0, which the server ignores for every action except
        // ALTERNAR_CHIP.
        enviar(accion, 0);
    }

    /** Lanza la acción con un dato (p.ej. qué ranura de chip alternar). */
    public static void enviar(int accion, int dato) {
        // Client side only: the server re-checks everything in manejar, so nothing sent here is
        // taken as already validated.
        PacketDistributor.sendToServer(new VisorAccionPayload(accion, dato));
    }

    public static void manejar(VisorAccionPayload p, IPayloadContext ctx) {
        // Ignores any sender that is not a server player, and any packet the rate limiter rejects,
        // before looking at the action.
        if (ctx.player() instanceof ServerPlayer jugador && LimiteRed.permitir(jugador)) {
            if (p.accion() == ALTERNAR) {
                EventosVisor.alternar(jugador);
            } else if (p.accion() == ABRIR) {
                EventosVisor.abrir(jugador);
            } else if (p.accion() == PROSPECTAR) {
                EventosVisor.prospectar(jugador);
            } else if (p.accion() == ALTERNAR_CHIP) {
                // El chip se lee del menú abierto; el índice se valida contra sus ranuras.
                if (jugador.containerMenu instanceof VisorMenu menu
                        && p.dato() >= 0 && p.dato() < menu.zocalos()) {
                    // The visor is looked up again on the server instead of coming from the
                    // packet; if the player has none, nothing is toggled.
                    ItemStack visor = VisorDatos.buscar(jugador);
                    if (!visor.isEmpty()
                            && menu.chip(p.dato()).getItem() instanceof ChipVisorItem chip) {
                        // Toggles by the chip's id and not by the slot, so the slot index only
                        // selects which chip is meant.
                        VisorDatos.alternarChip(visor, chip.id());
                    }
                }
            }
        }
    }
}
