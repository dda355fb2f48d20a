package com.velnevex.celestech.meteorito;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Un impacto de meteorito registrado: tipo, posici\u00f3n, d\u00eda del impacto, si ya se explor\u00f3 y, mientras la
 * roca sigue en el aire, el tick en que caer\u00e1.
 */
public record ImpactoRegistrado(
        UUID id,
        TipoMeteorito tipo,
        BlockPos posicion,
        long diaImpacto,
        boolean explorado,
        long tickCaida
        // tickCaida: si > 0, la roca sigue VOLANDO. Al llegar el tick el RegistroMeteoritos abre el
        // cr\u00e1ter y lo pone a 0 (ya cay\u00f3).
) {
    public static final Codec<ImpactoRegistrado> CODEC = RecordCodecBuilder.create(ins -> ins.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(ImpactoRegistrado::id),
            Codec.STRING.xmap(TipoMeteorito::porId, TipoMeteorito::id).fieldOf("tipo").forGetter(ImpactoRegistrado::tipo),
            BlockPos.CODEC.fieldOf("posicion").forGetter(ImpactoRegistrado::posicion),
            Codec.LONG.fieldOf("diaImpacto").forGetter(ImpactoRegistrado::diaImpacto),
            Codec.BOOL.fieldOf("explorado").forGetter(ImpactoRegistrado::explorado),
            // optionalFieldOf para que saves viejos (sin tickCaida) lo lean como 0 (= ya caido)
            Codec.LONG.optionalFieldOf("tickCaida", 0L).forGetter(ImpactoRegistrado::tickCaida)
    ).apply(ins, ImpactoRegistrado::new));

    public static final StreamCodec<ByteBuf, ImpactoRegistrado> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, ImpactoRegistrado::id,
            ByteBufCodecs.STRING_UTF8.map(TipoMeteorito::porId, TipoMeteorito::id), ImpactoRegistrado::tipo,
            BlockPos.STREAM_CODEC, ImpactoRegistrado::posicion,
            ByteBufCodecs.VAR_LONG, ImpactoRegistrado::diaImpacto,
            ByteBufCodecs.BOOL, ImpactoRegistrado::explorado,
            ByteBufCodecs.VAR_LONG, ImpactoRegistrado::tickCaida,
            ImpactoRegistrado::new
    );

    public CompoundTag guardar() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("tipo", tipo.id());
        // The position is packed into one long, unlike the CODEC, which writes it as a BlockPos
        // field; the two formats are not interchangeable.
        tag.putLong("pos", posicion.asLong());
        tag.putLong("dia", diaImpacto);
        tag.putBoolean("explorado", explorado);
        tag.putLong("tickCaida", tickCaida);
        return tag;
    }

    public static ImpactoRegistrado cargar(CompoundTag tag) {
        // Tolerante a registros antiguos (sin id): se les da uno nuevo.
        UUID id = tag.hasUUID("id") ? tag.getUUID("id") : UUID.randomUUID();
        TipoMeteorito tipo = TipoMeteorito.porId(tag.getString("tipo"));
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        long dia = tag.getLong("dia");
        boolean exp = tag.getBoolean("explorado");
        // tickCaida default 0 => un impacto sin ese dato se considera ya caido
        return new ImpactoRegistrado(id, tipo, pos, dia, exp, tag.getLong("tickCaida"));
    }

    /** Copia con el flag explorado actualizado. */
    public ImpactoRegistrado conExplorado(boolean nuevoExplorado) {
        return new ImpactoRegistrado(id, tipo, posicion, diaImpacto, nuevoExplorado, tickCaida);
    }

    /** Copia con la posici\u00f3n reubicada (al abrirse el cr\u00e1ter tras la ca\u00edda). */
    public ImpactoRegistrado conPosicion(BlockPos nueva) {
        return new ImpactoRegistrado(id, tipo, nueva, diaImpacto, explorado, tickCaida);
    }

    /** Copia marcada como ya caida (tickCaida a 0). */
    public ImpactoRegistrado conCaido() {
        // Zero is the only value meaning fallen; any positive tick means still flying.
        return new ImpactoRegistrado(id, tipo, posicion, diaImpacto, explorado, 0L);
    }

    /** \u00bfSigue la roca en el aire? (tickCaida > 0) */
    public boolean enVuelo() { return tickCaida > 0L; }
}
