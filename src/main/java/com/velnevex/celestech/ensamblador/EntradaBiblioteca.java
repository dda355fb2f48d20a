/*
 * Immutable library entry that persists through `CODEC`/`LISTA` and travels over the network
 * through `STREAM_CODEC`/`STREAM_LISTA`. `planoOrNull` resolves the stored id, and `es` identifies
 * an entry by id plus tier.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.guia.Plano;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Una entrada de la biblioteca del ensamblador: plano, tier y cantidad. */
public record EntradaBiblioteca(String plano, int tier, int cantidad) {

    /**
     * Decoding fails if tier is outside 1 to 5 or quantity is outside 1 to 99.
     */
    public static final Codec<EntradaBiblioteca> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("plano").forGetter(EntradaBiblioteca::plano),
            Codec.intRange(1, 5).fieldOf("tier").forGetter(EntradaBiblioteca::tier),
            Codec.intRange(1, 99).fieldOf("cantidad").forGetter(EntradaBiblioteca::cantidad)
    ).apply(i, EntradaBiblioteca::new));
    public static final Codec<List<EntradaBiblioteca>> LISTA = CODEC.listOf();

    /**
     * Wire order is the id string, then tier, then quantity as varints; encoding and decoding rely
     * on this same order.
     */
    public static final StreamCodec<ByteBuf, EntradaBiblioteca> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, EntradaBiblioteca::plano,
            ByteBufCodecs.VAR_INT, EntradaBiblioteca::tier,
            ByteBufCodecs.VAR_INT, EntradaBiblioteca::cantidad,
            EntradaBiblioteca::new);
    /**
     * A decoded list longer than 64 entries is rejected.
     */
    public static final StreamCodec<ByteBuf, List<EntradaBiblioteca>> STREAM_LISTA =
            STREAM_CODEC.apply(ByteBufCodecs.list(64));

    /** El plano con este id, o null si no existe. */
    public Plano planoOrNull() {
        return Plano.porId(plano);
    }

    /**
     * Quantity is ignored, so two entries with the same id and tier match regardless of how many
     * units each holds. A null id never matches.
     */
    public boolean es(String plano, int tier) {
        return this.plano.equals(plano) && this.tier == tier;
    }
}
