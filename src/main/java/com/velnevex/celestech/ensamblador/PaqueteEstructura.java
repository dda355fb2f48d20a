/*
 * Value pair of a blueprint id and a tier, with no quantity. It can be saved through `CODEC` and
 * synced through `STREAM_CODEC`, and `planoOrNull` turns the id back into a `Plano`.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.guia.Plano;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Una estructura por valor: plano y <i>tier</i>. */
public record PaqueteEstructura(String plano, int tier) {

    /**
     * Saved data is only accepted with a tier from 1 to 5.
     */
    public static final Codec<PaqueteEstructura> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("plano").forGetter(PaqueteEstructura::plano),
            Codec.intRange(1, 5).fieldOf("tier").forGetter(PaqueteEstructura::tier)
    ).apply(i, PaqueteEstructura::new));

    /**
     * Sent as the id string followed by the tier as a varint.
     */
    public static final StreamCodec<ByteBuf, PaqueteEstructura> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PaqueteEstructura::plano,
            ByteBufCodecs.VAR_INT, PaqueteEstructura::tier,
            PaqueteEstructura::new);

    /** El plano con este id, o null si no existe. */
    public Plano planoOrNull() {
        return Plano.porId(plano);
    }
}
