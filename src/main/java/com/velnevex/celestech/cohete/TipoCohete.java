package com.velnevex.celestech.cohete;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Un tipo de cohete, leído como dato: su identidad, su nivel, su modelo y
 * su propia lista de partes.
 *
 * @param id          identidad del tipo (la id del JSON)
 * @param nombre      clave de idioma
 * @param tier        nivel del tipo, de 1 a 5
 * @param descripcion clave de idioma de la descripción
 * @param modelo      modelo del cohete
 * @param partes      partes del tipo, en orden
 */
public record TipoCohete(
        ResourceLocation id,
        String nombre,
        int tier,
        String descripcion,
        ResourceLocation modelo,
        List<Parte> partes) {

    /**
     * Una parte del tipo de cohete: identidad y clave de idioma.
     */
    public record Parte(String id, String nombre) {

        /**
         * The JSON form holds no id; the type's id comes from the file name in codecDe.
         */
        public static final Codec<Parte> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Parte::id),
                Codec.STRING.fieldOf("nombre").forGetter(Parte::nombre)
        ).apply(i, Parte::new));

        /**
         * Over the network both fields go as UTF-8 strings, in this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Parte> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Parte::id,
                ByteBufCodecs.STRING_UTF8, Parte::nombre,
                Parte::new);

        public Component texto() {
            return Component.translatable(nombre);
        }
    }

    /** Se arma a partir de la id del JSON. */
    public static Codec<TipoCohete> codecDe(ResourceLocation id) {
        // The codec is built per file because the id, and the default model that depends on it,
        // come from the file's location.
        return RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("nombre").forGetter(TipoCohete::nombre),
                Codec.intRange(1, 5).fieldOf("tier").forGetter(TipoCohete::tier),
                Codec.STRING.optionalFieldOf("descripcion", "").forGetter(TipoCohete::descripcion),
                // Si no se indica, el modelo "cohete_<id>" del mismo espacio de nombres.
                ResourceLocation.CODEC.optionalFieldOf("modelo",
                        ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "cohete_" + id.getPath()))
                        .forGetter(TipoCohete::modelo),
                Parte.CODEC.listOf(1, 16).fieldOf("partes").forGetter(TipoCohete::partes)
        ).apply(i, (nombre, tier, descripcion, modelo, partes) ->
                new TipoCohete(id, nombre, tier, descripcion, modelo, partes)));
    }

    /**
     * Unlike the JSON codec, this one sends the id and the model with no range or length checks,
     * so it trusts the list built on the server.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TipoCohete> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, TipoCohete::id,
            ByteBufCodecs.STRING_UTF8, TipoCohete::nombre,
            ByteBufCodecs.VAR_INT, TipoCohete::tier,
            ByteBufCodecs.STRING_UTF8, TipoCohete::descripcion,
            ResourceLocation.STREAM_CODEC, TipoCohete::modelo,
            Parte.STREAM_CODEC.apply(ByteBufCodecs.list()), TipoCohete::partes,
            TipoCohete::new);

    public Component texto() {
        return Component.translatable(nombre);
    }

    /** La parte de esta id, o {@code null} si el tipo no la tiene. */
    @Nullable
    public Parte parte(String idParte) {
        // A linear search is enough for at most 16 parts; with repeated ids the first one wins,
        // though the loader rejects repeats.
        for (Parte p : partes) {
            if (p.id().equals(idParte)) return p;
        }
        return null;
    }

    /**
     * El lugar de la parte en la lista: {@code 0..n-1}, o {@code -1} si el
     * tipo no la tiene.
     */
    public int indiceDe(String idParte) {
        for (int k = 0; k < partes.size(); k++) {
            if (partes.get(k).id().equals(idParte)) return k;
        }
        return -1;
    }
}
