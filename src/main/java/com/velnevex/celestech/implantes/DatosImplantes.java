/*
 * Holds which families are installed in each body zone, keyed by the zone's string key. One Codec
 * serves storage, and a StreamCodec derived from it serves network sync. Changes never mutate an
 * instance: conInstalado and sinInstalado build a new record from copied lists and maps. Using
 * conInstalado keeps each family in at most one zone.
 */
package com.velnevex.celestech.implantes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Implantes instalados: por clave de zona, la lista de familias presentes con su nivel.
 * {@code activo} indica si el implante está encendido; al leerlo, por defecto lo está.
 */
public record DatosImplantes(Map<String, List<Instalado>> instalados) {
    public record Instalado(String familia, int nivel, boolean activo) {
        /**
         * The level must decode within 1 to 3. A missing "activo" field decodes as true.
         */
        public static final Codec<Instalado> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("familia").forGetter(Instalado::familia),
                Codec.intRange(1, 3).fieldOf("nivel").forGetter(Instalado::nivel),
                Codec.BOOL.optionalFieldOf("activo", true).forGetter(Instalado::activo)
        ).apply(i, Instalado::new));
    }

    public static final DatosImplantes VACIO = new DatosImplantes(Map.of());

    /**
     * A missing "instalados" field decodes to an empty map rather than failing.
     */
    public static final Codec<DatosImplantes> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Instalado.CODEC.listOf())
                    .optionalFieldOf("instalados", Map.of()).forGetter(DatosImplantes::instalados)
    ).apply(i, DatosImplantes::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, DatosImplantes> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public List<Instalado> deZona(ZonaCuerpo zona) {
        return instalados.getOrDefault(zona.clave(), List.of());
    }

    /**
     * Concatenates every zone's list in map iteration order, which Map.copyOf does not fix, so
     * cross-zone order is unspecified.
     */
    public List<Instalado> todoInstalado() {
        List<Instalado> r = new ArrayList<>();
        for (List<Instalado> l : instalados.values())
            r.addAll(l);
        return r;
    }

    /**
     * Returns the first entry with that family, or null when it is not installed anywhere.
     */
    public Instalado instaladoDe(String familia) {
        for (Instalado i : todoInstalado())
            if (i.familia().equals(familia))
                return i;
        return null;
    }

    /** Añade la familia a la zona, quitándola antes de donde estuviera (no se duplica). */
    public DatosImplantes conInstalado(ZonaCuerpo zona, Instalado nueva) {
        // Removing the family first moves it instead of duplicating it. If it sat alone in zone A
        // and is added to B, A disappears and B gets it appended at the end.
        Map<String, List<Instalado>> m = new HashMap<>(sinInstalado(nueva.familia()).instalados);
        List<Instalado> lista = new ArrayList<>(m.getOrDefault(zona.clave(), List.of()));
        lista.add(nueva);
        m.put(zona.clave(), List.copyOf(lista));
        return new DatosImplantes(Map.copyOf(m));
    }

    /** Quita la familia de donde esté; las zonas que quedan vacías desaparecen. */
    public DatosImplantes sinInstalado(String familia) {
        Map<String, List<Instalado>> m = new HashMap<>();
        for (var e : instalados.entrySet()) {
            List<Instalado> lista = new ArrayList<>(e.getValue());
            lista.removeIf(i -> i.familia().equals(familia));
            // Dropping emptied zones keeps the map free of empty lists, so deZona falls back to
            // its default for them.
            if (!lista.isEmpty())
                m.put(e.getKey(), List.copyOf(lista));
        }
        return new DatosImplantes(Map.copyOf(m));
    }
}
