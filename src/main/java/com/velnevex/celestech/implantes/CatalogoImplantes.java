/*
 * Loads upgrade definitions from the datapack JSON files under the "implantes" folder on each
 * resource reload. Each file is decoded with the Mejora codec. Decode errors are logged with the
 * file id, and any partial result the codec still yields is kept. The list then replaces the whole
 * shared index in one assignment. Readers call actual() and get either the previous Catalogo or
 * the new one, never a mix.
 */
package com.velnevex.celestech.implantes;

import com.velnevex.celestech.CelesTech;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Catálogo de mejoras, cargado desde los JSON de la carpeta {@code implantes} de los
 * datapacks. Hasta tres niveles por familia; {@link Catalogo} indexa por familia y por zona.
 */
public final class CatalogoImplantes extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Volatile, so a catalog swapped in by a reload is visible to other threads. It starts empty
     * until the first load.
     */
    private static volatile Catalogo actual = new Catalogo(List.of());

    public CatalogoImplantes() {
        super(GSON, "implantes");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> datos, ResourceManager recursos, ProfilerFiller perfil) {
        List<Mejora> lista = new ArrayList<>();
        datos.forEach((id, json) -> Mejora.CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> CelesTech.LOGGER.error("Implante {} con datos incorrectos: {}", id, error))
                .ifPresent(lista::add));
        // The count in the log is the number of entries that decoded, not the number of files
        // read.
        cargar(lista);
        CelesTech.LOGGER.info("Catálogo de implantes: {} entradas", lista.size());
    }

    public static void cargar(List<Mejora> lista) {
        actual = new Catalogo(lista);
    }

    public static Catalogo actual() {
        return actual;
    }

    /** Índice por familia y por zona. */
    public static final class Catalogo {
        private final List<Mejora> todas;
        private final Map<String, Mejora[]> porFamilia = new LinkedHashMap<>();
        private final Map<ZonaCuerpo, List<String>> familiasDeZona = new LinkedHashMap<>();

        Catalogo(List<Mejora> lista) {
            // Sorting by zone, then family, then level fixes the order of todas(). Families are
            // then registered per zone in first-seen order.
            this.todas = lista.stream()
                    .sorted(Comparator.comparing(Mejora::zona)
                            .thenComparing(Mejora::familia)
                            .thenComparingInt(Mejora::nivel))
                    .toList();
            for (Mejora m : todas) {
                // Each family gets a three-slot array indexed by level minus one, so level 2 lands
                // at index 1. A later entry with the same family and level overwrites the earlier
                // one.
                porFamilia.computeIfAbsent(m.familia(), k -> new Mejora[3])[m.nivel() - 1] = m;
                List<String> fz = familiasDeZona.computeIfAbsent(m.zona(), k -> new ArrayList<>());
                // The contains check keeps each family listed once per zone even though it appears
                // once per level.
                if (!fz.contains(m.familia()))
                    fz.add(m.familia());
            }
        }

        public List<Mejora> todas() {
            return todas;
        }

        /** La mejora de nivel {@code nivel} (1–3) de la familia, o {@code null} si no existe. */
        public Mejora de(String familia, int nivel) {
            Mejora[] niveles = porFamilia.get(familia);
            return niveles != null && nivel >= 1 && nivel <= 3 ? niveles[nivel - 1] : null;
        }

        public List<String> familias(ZonaCuerpo zona) {
            return familiasDeZona.getOrDefault(zona, List.of());
        }

        /** El mayor nivel disponible de la familia (0 si no existe). */
        public int nivelMaximo(String familia) {
            Mejora[] niveles = porFamilia.get(familia);
            if (niveles == null)
                return 0;
            // Scans from level 3 down and returns the first filled slot. With only levels 1 and 2
            // defined this returns 2; with only level 3 it returns 3.
            for (int n = 3; n >= 1; n--)
                if (niveles[n - 1] != null)
                    return n;
            return 0;
        }
    }
}
