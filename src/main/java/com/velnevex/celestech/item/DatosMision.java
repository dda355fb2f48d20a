/*
 * Record of a minor body's analysis: the body index, the time it was analysed and the analysis
 * level, with codecs for saving and for network sync. Body data is looked up from the index
 * through SistemaSolar.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Datos del análisis de un cuerpo menor del Sistema Solar.
 * {@code nivel} es el nivel de análisis; 0 por defecto.
 */
public record DatosMision(int cuerpo, long analizada, int nivel) {

    /**
     * nivel is optional and defaults to 0, matching the two-argument constructor.
     */
    public static final Codec<DatosMision> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("cuerpo").forGetter(DatosMision::cuerpo),
            Codec.LONG.fieldOf("analizada").forGetter(DatosMision::analizada),
            Codec.INT.optionalFieldOf("nivel", 0).forGetter(DatosMision::nivel)
    ).apply(i, DatosMision::new));

    /**
     * All three fields are variable-length, in constructor order.
     */
    public static final StreamCodec<ByteBuf, DatosMision> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DatosMision::cuerpo,
            ByteBufCodecs.VAR_LONG, DatosMision::analizada,
            ByteBufCodecs.VAR_INT, DatosMision::nivel,
            DatosMision::new
    );

    /** Constructor con nivel 0. */
    public DatosMision(int cuerpo, long analizada) {
        this(cuerpo, analizada, 0);
    }

    public CuerpoMenor datosCuerpo() {
        // Only the index is stored, so the body is resolved through SistemaSolar on every call.
        return SistemaSolar.cuerpo(cuerpo);
    }
}
