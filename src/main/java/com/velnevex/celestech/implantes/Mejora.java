package com.velnevex.celestech.implantes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/**
 * Definición de una mejora quirúrgica del catálogo.
 *
 * <p><b>Coste neural</b>: cada implante gasta {@code costeNeural} puntos
 * del tope neural, y puede subir ese tope con su propio {@code tope}.
 *
 * @param params números extra que lee el código de cada familia ({@code radio}, {@code coste}…)
 */
public record Mejora(
        String familia,
        ZonaCuerpo zona,
        int nivel,
        int costeNeural,
        int tope,
        int nivelSilla,
        List<Efecto> efectos,
        Map<String, Double> params) {

    /** Sin params. */
    public Mejora(String familia, ZonaCuerpo zona, int nivel, int costeNeural, int tope,
                  int nivelSilla, List<Efecto> efectos) {
        // Delegates with an empty immutable map, so param() returns 0 for every key.
        this(familia, zona, nivel, costeNeural, tope, nivelSilla, efectos, Map.of());
    }

    /** Param numérico leído del JSON ({@code 0} si falta). */
    public double param(String clave) {
        // A key missing from the JSON reads as 0, the same as a declared 0; callers cannot tell
        // them apart.
        return params.getOrDefault(clave, 0D);
    }

    public record Efecto(ResourceLocation atributo, Operacion operacion, double valor) {
        public static final Codec<Efecto> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("atributo").forGetter(Efecto::atributo),
                Operacion.CODEC.fieldOf("operacion").forGetter(Efecto::operacion),
                Codec.DOUBLE.fieldOf("valor").forGetter(Efecto::valor)
        ).apply(i, Efecto::new));
    }

    /** Cómo se aplica el modificador: {@code multiplicar} o {@code sumar}. */
    public enum Operacion implements StringRepresentable {
        MULTIPLICAR, SUMAR;

        /**
         * Matching uses getSerializedName, so the JSON must spell the operation in lowercase, for
         * example "sumar".
         */
        public static final Codec<Operacion> CODEC = StringRepresentable.fromEnum(Operacion::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final Codec<Mejora> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("familia").forGetter(Mejora::familia),
            Codec.STRING.xmap(ZonaCuerpo::deClave, ZonaCuerpo::clave).fieldOf("zona").forGetter(Mejora::zona),
            Codec.intRange(1, 3).fieldOf("nivel").forGetter(Mejora::nivel),
            Codec.intRange(0, 100).optionalFieldOf("coste_neural", 0).forGetter(Mejora::costeNeural),
            Codec.intRange(0, 200).optionalFieldOf("tope", 0).forGetter(Mejora::tope),
            Codec.intRange(1, 3).optionalFieldOf("nivel_silla", 1).forGetter(Mejora::nivelSilla),
            Efecto.CODEC.listOf().optionalFieldOf("efectos", List.of()).forGetter(Mejora::efectos),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("params", Map.of()).forGetter(Mejora::params)
    ).apply(i, Mejora::new));

    /** Lista entera del catálogo para sincronizarla con los clientes. */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<Mejora>> LISTA_STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC.listOf());

    /**
     * Tier de encaje de este implante en la mesa: el {@code _tier} de los
     * params (1 si falta, mínimo 1) más el nivel menos uno. Tope 5.
     */
    public int tierMesa() {
        // Rounds the double param to the nearest int: a _tier of 2.4 gives 2 and 2.6 gives 3.
        int base = (int) Math.round(params.getOrDefault("_tier", 1D));
        // Example: _tier 2 at nivel 3 gives 2 + 3 - 1 = 4; _tier 4 at nivel 3 gives 6, clamped to
        // 5. A _tier of 0 or less counts as 1.
        return Math.min(5, Math.max(1, base) + nivel - 1);
    }
}
