/*
 * Sends the server's rocket types to the client, which installs them through TiposCohete.fijar.
 */
package com.velnevex.celestech.red;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Servidor → cliente: los tipos de cohete conocidos por el servidor. */
public record TiposCoheteRedPayload(List<TipoCohete> tipos) implements CustomPacketPayload {

    public static final Type<TiposCoheteRedPayload> TYPE = new Type<>(CelesTech.id("tipos_cohete"));

    /**
     * The payload is only the list, so the list codec is mapped onto the record instead of using
     * composite. TipoCohete's codec works on a RegistryFriendlyByteBuf, which sets the buffer type
     * here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TiposCoheteRedPayload> STREAM_CODEC =
            TipoCohete.STREAM_CODEC.apply(ByteBufCodecs.list())
                    .map(TiposCoheteRedPayload::new, TiposCoheteRedPayload::tipos);

    @Override
    public Type<TiposCoheteRedPayload> type() {
        return TYPE;
    }

    public static void manejar(TiposCoheteRedPayload p, IPayloadContext ctx) {
        // enqueueWork runs fijar later on the main game thread instead of inside the handler call.
        ctx.enqueueWork(() -> TiposCohete.fijar(p.tipos()));
    }
}
