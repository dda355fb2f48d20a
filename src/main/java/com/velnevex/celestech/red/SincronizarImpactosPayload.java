/*
 * Sends the full list of recorded impacts from server to client and passes the decoded list to
 * RegistroMeteoritos.actualizarCliente.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: el registro completo de impactos. */
public record SincronizarImpactosPayload(List<ImpactoRegistrado> impactos)
        implements CustomPacketPayload {

    public static final Type<SincronizarImpactosPayload> TYPE =
            new Type<>(CelesTech.id("sincronizar_impactos"));

    /**
     * The collection codec writes the element count as a VarInt, then each ImpactoRegistrado with
     * its own codec. No size cap is set, and decoding always produces an ArrayList.
     */
    public static final StreamCodec<ByteBuf, SincronizarImpactosPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(ArrayList::new, ImpactoRegistrado.STREAM_CODEC),
            SincronizarImpactosPayload::impactos, SincronizarImpactosPayload::new);

    @Override
    public Type<SincronizarImpactosPayload> type() {
        return TYPE;
    }

    public static void manejar(SincronizarImpactosPayload p, IPayloadContext ctx) {
        // The handler passes the list exactly as decoded, with no copy or filtering here.
        RegistroMeteoritos.actualizarCliente(p.impactos());
    }
}
