package com.velnevex.celestech.cielo;

import com.velnevex.celestech.astro.TipoAstro;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Una estrella del firmamento. Se guarda con el {@link Firmamento}, en celestech_firmamento.
 */
public record EstrellaCielo(int id, TipoAstro tipo, float ascension, float declinacion) {

    /**
     * The field names are the keys stored in the saved data. Renaming one stops older saves from
     * parsing that star.
     */
    public static final Codec<EstrellaCielo> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(EstrellaCielo::id),
            TipoAstro.CODEC.fieldOf("tipo").forGetter(EstrellaCielo::tipo),
            Codec.FLOAT.fieldOf("ascension").forGetter(EstrellaCielo::ascension),
            Codec.FLOAT.fieldOf("declinacion").forGetter(EstrellaCielo::declinacion)
    ).apply(i, EstrellaCielo::new));

    /**
     * The field order here is the wire order; both sides must agree on it.
     */
    public static final StreamCodec<ByteBuf, EstrellaCielo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, EstrellaCielo::id,
            TipoAstro.STREAM_CODEC, EstrellaCielo::tipo,
            ByteBufCodecs.FLOAT, EstrellaCielo::ascension,
            ByteBufCodecs.FLOAT, EstrellaCielo::declinacion,
            EstrellaCielo::new);

    /**
     * El nombre de la estrella. Sale del id, así que es estable mientras se conserve la estrella.
     */
    public String nombre() {
        return nombreDe(id);
    }

    public static String nombreDe(int id) {
        // With id 0 the name is FE-1000 and with id 42 it is FE-1042. A negative id can give fewer
        // digits.
        return "FE-" + (1000 + id);
    }
}
