/*
 * Carries the full list of implantable upgrades in one packet, encoded through
 * Mejora.LISTA_STREAM_CODEC. On receipt, the list is handed to CatalogoImplantes.cargar.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.Mejora;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** El catálogo de las mejoras implantables, que el cliente carga al recibirlo. */
public record CatalogoImplantesPayload(List<Mejora> mejoras) implements CustomPacketPayload {

    public static final Type<CatalogoImplantesPayload> TYPE =
            new Type<>(CelesTech.id("catalogo_implantes"));

    /**
     * The buffer type is RegistryFriendlyByteBuf, so this packet can only be encoded and decoded
     * where registry access is available.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalogoImplantesPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Mejora.LISTA_STREAM_CODEC, CatalogoImplantesPayload::mejoras,
                    CatalogoImplantesPayload::new);

    @Override
    public Type<CatalogoImplantesPayload> type() {
        return TYPE;
    }

    static void manejar(CatalogoImplantesPayload p, IPayloadContext ctx) {
        // enqueueWork moves the load onto the main thread instead of running it on the network
        // thread where the packet arrives.
        ctx.enqueueWork(() -> CatalogoImplantes.cargar(p.mejoras()));
    }
}
