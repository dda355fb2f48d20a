package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.multibloque.ControladorBE;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C→S: el jugador pide abrir algo de su máquina ABIERTA. El servidor confirma
 * que ese jugador tiene esa máquina en su {@code containerMenu}, que el menú
 * sigue siendo válido y que está a distancia.
 *
 * <p>El destino decide qué se abre:
 * <ul>
 *   <li>({@link #MAQUINA}): el menú propio de la máquina.</li>
 *   <li>({@link #MEJORAS}): el tablero de mejoras de una máquina
 *       {@code Mejorable}.</li>
 *   <li>({@link #TIER}): el tablero de tier de un controlador.</li>
 * </ul>
 */
public record AbrirMejorasPayload(BlockPos pos, int destino, int invX, int invY) implements CustomPacketPayload {
    /**
     * This limit is compared against distanciaAMaquina, on top of what stillValid already checks.
     */
    private static final double DISTANCIA_MAXIMA = 100.0;

    /** ({@link #destino}): abrir el menú propio de la máquina. */
    public static final int MAQUINA = 0;

    /** ({@link #destino}): abrir las mejoras propias de la máquina. */
    public static final int MEJORAS = 1;

    /** ({@link #destino}): abrir el tablero de tier. */
    public static final int TIER = 2;

    /** Sin posición de inventario previa. */
    public AbrirMejorasPayload(BlockPos pos, int destino) {
        // -1 in invX and invY means there is no previous inventory position to restore.
        this(pos, destino, -1, -1);
    }

    public static final Type<AbrirMejorasPayload> TYPE = new Type<>(CelesTech.id("abrir_mejoras"));
    /**
     * The field order here defines the wire format, so client and server must agree on it.
     */
    public static final StreamCodec<ByteBuf, AbrirMejorasPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AbrirMejorasPayload::pos,
            ByteBufCodecs.VAR_INT, AbrirMejorasPayload::destino,
            ByteBufCodecs.VAR_INT, AbrirMejorasPayload::invX,
            ByteBufCodecs.VAR_INT, AbrirMejorasPayload::invY,
            AbrirMejorasPayload::new);

    @Override
    public Type<AbrirMejorasPayload> type() {
        return TYPE;
    }

    public static void enviar(BlockPos pos, boolean mejoras) {
        enviar(pos, mejoras ? MEJORAS : MAQUINA);
    }

    public static void enviar(BlockPos pos, int destino) {
        enviar(pos, destino, -1, -1);
    }

    public static void enviar(BlockPos pos, int destino, int invX, int invY) {
        PacketDistributor.sendToServer(new AbrirMejorasPayload(pos, destino, invX, invY));
    }

    public static void manejar(AbrirMejorasPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer jugador) || !LimiteRed.permitir(jugador)) {
            return;
        }
        // La máquina debe ser lo que el jugador tiene abierto.
        if (!(jugador.containerMenu instanceof MenuDeMaquina menu)
                || !menu.posicionMaquina().equals(p.pos())
                || !jugador.containerMenu.stillValid(jugador)
                || !jugador.level().isLoaded(p.pos())) {
            return;
        }
        BlockEntity be = jugador.level().getBlockEntity(p.pos());
        // Either a Mejorable is required, or a controller when the destination is TIER or MAQUINA.
        if (be == null || !(be instanceof Mejorable)
                && !((p.destino() == TIER || p.destino() == MAQUINA) && be instanceof ControladorBE)) {
            return;
        }
        if (MenuDeMaquina.distanciaAMaquina(jugador, be) > DISTANCIA_MAXIMA) {
            return;
        }
        // If the block entity is not a MenuProvider, the title is built with an empty name.
        Component nombre = be instanceof MenuProvider mp ? mp.getDisplayName() : Component.empty();
        if (p.destino() == TIER && be instanceof ControladorBE c) {
            jugador.openMenu(
                    new SimpleMenuProvider((id, inv, jug) -> new TierMenu(id, inv, c, p.invX(), p.invY()),
                            Component.translatable("gui.celestech.tier.titulo", nombre)),
                    buf -> { buf.writeBlockPos(p.pos()); buf.writeInt(p.invX()); buf.writeInt(p.invY()); });
        } else if (p.destino() == MEJORAS && be instanceof Mejorable) {
            jugador.openMenu(
                    new SimpleMenuProvider((id, inv, jug) -> new MejorasMenu(id, inv, be, p.invX(), p.invY()),
                            Component.translatable("gui.celestech.mejoras.titulo", nombre)),
                    buf -> { buf.writeBlockPos(p.pos()); buf.writeInt(p.invX()); buf.writeInt(p.invY()); });
        } else if (be instanceof MenuProvider mp) {
            // El menú propio de la máquina.
            jugador.openMenu(mp, buf -> buf.writeBlockPos(p.pos()));
        }
    }
}
