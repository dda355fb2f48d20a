/*
 * Carries one sorter edit from the client to the server. enviar sends it, and manejar applies it
 * on the server only after the rate limit, an open ClasificadorMenu at the same position, menu
 * validity, chunk loading, interaction permission and the ranges of side and operation all pass.
 * The operation then runs on the node's Clasificador. The block entity is notified only when the
 * edit actually changed something.
 */
package com.velnevex.celestech.transporte;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.red.LimiteRed;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Edición del clasificador desde su interfaz: añadir, quitar, alternar el resto de un lado o
 * dejar el resto a cualquiera. El servidor exige el menú abierto sobre el nudo y aplica
 * {@code LimiteRed}.
 */
public record ClasificadorPayload(BlockPos pos, int op, int lado, int indice, String id)
        implements CustomPacketPayload {

    /**
     * Operation codes. Values outside 0–3 are rejected in manejar, and the switch's default branch
     * handles CUALQUIERA.
     */
    public static final int ANADIR = 0, QUITAR = 1, RESTO = 2, CUALQUIERA = 3;

    public static final Type<ClasificadorPayload> TYPE = new Type<>(CelesTech.id("clasificador"));

    /**
     * Fields are encoded in this order. The id string is limited to 256 characters when read.
     */
    public static final StreamCodec<ByteBuf, ClasificadorPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClasificadorPayload::pos,
            ByteBufCodecs.VAR_INT, ClasificadorPayload::op,
            ByteBufCodecs.VAR_INT, ClasificadorPayload::lado,
            ByteBufCodecs.VAR_INT, ClasificadorPayload::indice,
            ByteBufCodecs.stringUtf8(256), ClasificadorPayload::id,
            ClasificadorPayload::new);

    @Override public Type<ClasificadorPayload> type() { return TYPE; }

    public static void enviar(BlockPos pos, int op, Direction lado, int indice, String id) {
        // The side travels as its 3D data value. manejar reads indice only for QUITAR and id only
        // for ANADIR.
        PacketDistributor.sendToServer(new ClasificadorPayload(pos, op, lado.get3DDataValue(), indice, id));
    }

    public static void manejar(ClasificadorPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer jugador)) return;
        if (!LimiteRed.permitir(jugador)) return;
        // Exige el menú abierto sobre este nudo: nada de editar clasificadores remotos por red.
        if (!(jugador.containerMenu instanceof ClasificadorMenu menu) || !menu.pos.equals(p.pos())) return;
        // stillValid also fails once the node has lost its sorter or the player has moved away.
        if (!menu.stillValid(jugador)) return;
        if (!jugador.level().isLoaded(p.pos())) return;
        if (!jugador.level().mayInteract(jugador, p.pos())) return;
        // Checked before from3DDataValue so only valid sides 0–5 reach it.
        if (p.lado() < 0 || p.lado() > 5 || p.op() < 0 || p.op() > 3) return;

        BlockEntity be = jugador.level().getBlockEntity(p.pos());
        Clasificador c = ClasificadorItem.de(be);
        if (c == null) return;

        Direction lado = Direction.from3DDataValue(p.lado());
        boolean cambio = switch (p.op()) {
            case ANADIR -> {
                ResourceLocation id = ResourceLocation.tryParse(p.id());
                // Adding needs a parsable id that fits the menu's network type. anadir must also
                // accept it, which means no duplicate and fewer than the per-side maximum.
                yield id != null && valido(menu.tipo, id) && c.anadir(lado, id);
            }
            case QUITAR -> c.quitar(lado, p.indice());
            // Toggling or clearing the remainder always counts as a change, even if the mask ends
            // up the same.
            case RESTO -> { c.alternarResto(lado); yield true; }
            default -> { c.restoCualquiera(); yield true; }
        };
        if (cambio) ClasificadorItem.cambiado(be);
    }

    /** ¿El id encaja con el tipo de red? Un ítem para ítems; un fluido fuente que encaje en la tubería de líquido o de gas. */
    private static boolean valido(int tipo, ResourceLocation id) {
        // For item networks, the id must be a registered item other than air.
        if (tipo == ClasificadorMenu.ITEMS) return BuiltInRegistries.ITEM.containsKey(id)
                && BuiltInRegistries.ITEM.get(id) != Items.AIR;
        if (!BuiltInRegistries.FLUID.containsKey(id)) return false;
        Fluid f = BuiltInRegistries.FLUID.get(id);
        // For fluid networks, the fluid must be registered, not empty and a source state.
        // TuberiaBlock.encaja then decides whether it fits a gas or a liquid pipe.
        return f != Fluids.EMPTY && f.isSource(f.defaultFluidState())
                && TuberiaBlock.encaja(tipo == ClasificadorMenu.GAS, f);
    }
}
