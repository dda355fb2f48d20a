package com.velnevex.celestech.cielo;

import com.velnevex.celestech.astro.TipoAstro;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Huella de una síntesis reciente: su tipo, su posición en la esfera celeste
 * (ascensión recta y declinación) y el tick al que ocurrió. Cuenta como
 * actual durante {@link #DURACION} ticks.
 */
public record Remanente(int id, TipoAstro tipo, float ascension, float declinacion,
                        long inicio) {

    /** Cuánto dura visible un punto, en ticks: un día entero. */
    public static final int DURACION = 24000;

    /**
     * The disk codec keys every field by name, so renaming a field string stops saved remnants
     * from loading.
     */
    public static final Codec<Remanente> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(Remanente::id),
            TipoAstro.CODEC.fieldOf("tipo").forGetter(Remanente::tipo),
            Codec.FLOAT.fieldOf("ascension").forGetter(Remanente::ascension),
            Codec.FLOAT.fieldOf("declinacion").forGetter(Remanente::declinacion),
            Codec.LONG.fieldOf("inicio").forGetter(Remanente::inicio))
            .apply(i, Remanente::new));

    /**
     * Field order here is the wire order, and both sides must agree on it. The id and tick go as
     * variable-length integers, so small values take fewer bytes.
     */
    public static final StreamCodec<ByteBuf, Remanente> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, Remanente::id,
                    TipoAstro.STREAM_CODEC, Remanente::tipo,
                    ByteBufCodecs.FLOAT, Remanente::ascension,
                    ByteBufCodecs.FLOAT, Remanente::declinacion,
                    ByteBufCodecs.VAR_LONG, Remanente::inicio,
                    Remanente::new);

    /** ¿Ya se fue lo bastante como para que el punto no cuente como actual? */
    public boolean caducado(long ahora) { return ahora - inicio >= DURACION; }
}
