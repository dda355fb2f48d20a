/*
 * Immutable record of an analysed star: its id, type, sky coordinates, the game time of analysis
 * and a deshecha flag. CODEC handles saved data and STREAM_CODEC handles network sync, and both
 * cover all six fields. New records come from de, and the only change is a copy made through
 * comoDeshecha.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Ficha de una estrella anotada: tipo, posición en el cielo, instante de
 * análisis ({@code analizada}) y si está marcada como {@code deshecha}.
 */
public record DatosEstrella(int id, TipoAstro tipo, float ascension, float declinacion, long analizada, boolean deshecha) {

    /**
     * deshecha is optional in saved data and defaults to false, so an entry without it loads as
     * not deshecha; every other field is required.
     */
    public static final Codec<DatosEstrella> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(DatosEstrella::id),
            TipoAstro.CODEC.fieldOf("tipo").forGetter(DatosEstrella::tipo),
            Codec.FLOAT.fieldOf("ascension").forGetter(DatosEstrella::ascension),
            Codec.FLOAT.fieldOf("declinacion").forGetter(DatosEstrella::declinacion),
            Codec.LONG.fieldOf("analizada").forGetter(DatosEstrella::analizada),
            Codec.BOOL.optionalFieldOf("deshecha", false).forGetter(DatosEstrella::deshecha)
    ).apply(i, DatosEstrella::new));

    /**
     * The field order must match the record's constructor; id and analizada are written as
     * variable-length numbers.
     */
    public static final StreamCodec<ByteBuf, DatosEstrella> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DatosEstrella::id,
            TipoAstro.STREAM_CODEC, DatosEstrella::tipo,
            ByteBufCodecs.FLOAT, DatosEstrella::ascension,
            ByteBufCodecs.FLOAT, DatosEstrella::declinacion,
            ByteBufCodecs.VAR_LONG, DatosEstrella::analizada,
            ByteBufCodecs.BOOL, DatosEstrella::deshecha,
            DatosEstrella::new
    );

    /** Ficha limpia de una estrella, sellada con su instante de análisis. */
    public static DatosEstrella de(EstrellaCielo e, long momentoJuego) {
        // A new record always starts with deshecha set to false.
        return new DatosEstrella(e.id(), e.tipo(), e.ascension(), e.declinacion(), momentoJuego, false);
    }

    public String nombre() {
        // The name is derived from the id on each call rather than stored.
        return EstrellaCielo.nombreDe(id);
    }

    /** Copia con {@code deshecha} a true. */
    public DatosEstrella comoDeshecha() {
        return new DatosEstrella(id, tipo, ascension, declinacion, analizada, true);
    }
}
