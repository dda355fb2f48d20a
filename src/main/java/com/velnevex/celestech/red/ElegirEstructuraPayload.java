package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ensamblador.Biblioteca;
import com.velnevex.celestech.ensamblador.BibliotecaMenu;
import com.velnevex.celestech.ensamblador.Colocacion;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Del panel de la biblioteca al servidor: elegir un plano y su tier en el ensamblador. */
public record ElegirEstructuraPayload(String plano, int tier) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ElegirEstructuraPayload> TYPE =
            new CustomPacketPayload.Type<>(CelesTech.id("elegir_estructura"));

    public static final StreamCodec<ByteBuf, ElegirEstructuraPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ElegirEstructuraPayload::plano,
                    ByteBufCodecs.VAR_INT, ElegirEstructuraPayload::tier,
                    ElegirEstructuraPayload::new);

    @Override
    public CustomPacketPayload.Type<ElegirEstructuraPayload> type() {
        return TYPE;
    }

    public static void enviar(String plano, int tier) {
        PacketDistributor.sendToServer(new ElegirEstructuraPayload(plano, tier));
    }

    public static void manejar(ElegirEstructuraPayload p, IPayloadContext ctx) {
        // Silently ignore packets that do not come from a server-side player or that exceed the
        // rate limit.
        if (!(ctx.player() instanceof ServerPlayer jugador)
                || !LimiteRed.permitir(jugador)) return; // límite de red por jugador
        // La elección la valida Biblioteca#elegir sobre el ensamblador del jugador.
        ItemStack stack = Colocacion.ensamblador(jugador);
        // The player must be holding an assembler, and Biblioteca.elegir must accept the plano and
        // tier. Otherwise nothing closes or syncs.
        if (stack.isEmpty() || !Biblioteca.elegir(stack, p.plano(), p.tier())) return;
        // Con el plano elegido se cierra la biblioteca y se sincroniza el inventario.
        if (jugador.containerMenu instanceof BibliotecaMenu) {
            // The library is closed only if it is the menu currently open; other open menus stay
            // as they are.
            jugador.closeContainer();
        }
        // This pushes the changed assembler stack to the client even when no library was open.
        jugador.inventoryMenu.broadcastChanges();
    }
}
