package com.velnevex.celestech.cohete;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.red.TiposCoheteRedPayload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import static com.velnevex.celestech.cohete.TipoCohete.codecDe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Tipos de cohete leídos de los datos ({@code tipo_cohete}). Se vuelven a
 * leer en cada recarga y se mandan a los jugadores al sincronizar los
 * datapacks.
 */
@EventBusSubscriber(modid = "celestech")
public final class TiposCohete {

    private TiposCohete() {}

    private static final Gson GSON = new GsonBuilder().create();

    /** Orden de la lista: por tier y, si hay empate, por id. */
    private static final Comparator<TipoCohete> ORDEN =
            Comparator.comparingInt(TipoCohete::tier)
                      .thenComparing(t -> t.id().toString());

    /**
     * Replaced whole, never changed in place, so readers on other threads always see a full,
     * immutable, sorted list.
     */
    private static volatile List<TipoCohete> lista = List.of();

    public static List<TipoCohete> todos() {
        return lista;
    }

    /**
     * Busca por id; {@code null} si no hay id o no hay un tipo con ella.
     */
    @Nullable
    public static TipoCohete get(@Nullable ResourceLocation id) {
        if (id == null) return null;
        // A linear search; the list is small and already sorted for display, not by id.
        for (TipoCohete t : lista) {
            if (t.id().equals(id)) return t;
        }
        return null;
    }

    /** Cuántos tipos hay cargados. */
    public static int cantidad() {
        return lista.size();
    }

    /**
     * Fija la lista, ordenada por tier y, si hay empate, por id.
     */
    public static void fijar(List<TipoCohete> nuevos) {
        // The list is copied before sorting, so the caller's list is left alone and an immutable
        // one may be passed in.
        List<TipoCohete> copia = new ArrayList<>(nuevos);
        copia.sort(ORDEN);
        lista = List.copyOf(copia);
    }

    @SubscribeEvent
    static void alAnadirCargadores(AddReloadListenerEvent e) {
        e.addListener(new Cargador());
    }

    @SubscribeEvent
    static void alSincronizar(OnDatapackSyncEvent e) {
        // One payload built from the current list is sent to every relevant player.
        TiposCoheteRedPayload paquete = new TiposCoheteRedPayload(lista);
        e.getRelevantPlayers().forEach(p ->
                PacketDistributor.sendToPlayer(p, paquete));
    }

    private static final class Cargador extends SimpleJsonResourceReloadListener {

        Cargador() {
            super(GSON, "tipo_cohete");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> archivos, ResourceManager recursos,
                             ProfilerFiller perfil) {
            Map<ResourceLocation, TipoCohete> leidos = new LinkedHashMap<>();
            // Bad files are logged and skipped; one bad type does not stop the others from
            // loading.
            archivos.forEach((id, json) -> codecDe(id).parse(JsonOps.INSTANCE, json)
                    .ifError(error -> CelesTech.LOGGER.error(
                            "Tipo de cohete {} no válido: {}", id, error.message())).result()
                    .ifPresent(tipo -> {
                        // Un tipo no puede tener dos partes con la misma id.
                        Set<String> vistas = new HashSet<>();
                        for (TipoCohete.Parte p : tipo.partes()) {
                            if (!vistas.add(p.id())) {
                                CelesTech.LOGGER.error(
                                        "Tipo de cohete {} no válido: la parte «{}» está repetida",
                                        id, p.id());
                                // Returns only from this lambda: the type with a repeated part is
                                // dropped and the next file goes on.
                                return;
                            }
                        }
                        leidos.put(id, tipo);
                    }));
            // The list is replaced even when nothing was read, which leaves it empty.
            fijar(new ArrayList<>(leidos.values()));
            CelesTech.LOGGER.info("Tipos de cohete cargados: {}", lista.size());
        }
    }
}
