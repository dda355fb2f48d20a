package com.velnevex.celestech.cliente.guia.misiones;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.guia.wiki.Wiki;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * El árbol de misiones de la guía, leído de {@code misiones/arbol.json}. Cada nodo es una
 * misión: sus ítems, su página de la wiki ({@code pagina}), su hito y qué nodos requiere.
 * El orden de misiones sale solo del grafo ({@link #siguiente}); no hay una lista aparte.
 */
public final class ArbolMisiones {
    public enum Estado { HECHA, DISPONIBLE, BLOQUEADA }

    /** objeto: conseguir ítems. maquina: una máquina. hito: algo que se logra, no un objeto. */
    public enum Tipo { OBJETO, MAQUINA, HITO }

    public record Nodo(String id, int acto, int tier, Tipo tipo, int x, float y, List<String> requiere,
                       List<String> tambien, List<Item> items, @Nullable String hito, ItemStack icono,
                       @Nullable String pagina, @Nullable String clave, Map<String, float[]> rutas) {
        @Override public @Nullable String hito() { return hito; }
        @Override public @Nullable String pagina() { return pagina; }
        @Override public @Nullable String clave() { return clave; }
    }

    private static List<Nodo> nodos = List.of();
    private static Map<String, Nodo> porId = Map.of();

    /** Progreso del jugador: las misiones hechas. */
    private static final Set<String> COMPLETADAS = new HashSet<>();

    private ArbolMisiones() {}

    public static List<Nodo> nodos() { return nodos; }
    public static @Nullable Nodo nodo(String id) { return porId.get(id); }

    /**
     * Replaces the whole progress set rather than merging into it; ids absent from the tree are
     * kept but never counted by cuantasHechas.
     */
    public static void fijarCompletadas(Collection<String> ids) { COMPLETADAS.clear(); COMPLETADAS.addAll(ids); }
    public static void limpiar() { COMPLETADAS.clear(); }

    public static boolean hecha(String id) { return COMPLETADAS.contains(id); }

    public static int cuantasHechas() {
        int n = 0;
        // Counts over the tree, not the set, so stale ids in COMPLETADAS are ignored.
        for (Nodo nodo : nodos) if (COMPLETADAS.contains(nodo.id())) n++;
        return n;
    }

    public static Estado estado(Nodo n) {
        // Completion wins over requirements: an id in COMPLETADAS counts as done even if its
        // prerequisites are not.
        if (COMPLETADAS.contains(n.id())) return Estado.HECHA;
        // A requirement id that names no node can never be completed, so that node stays BLOQUEADA
        // for good.
        for (String p : n.requiere()) if (!COMPLETADAS.contains(p)) return Estado.BLOQUEADA;
        return Estado.DISPONIBLE;
    }

    /** La siguiente misión sugerida: la disponible más a la izquierda (a igual x, la de menor y). */
    public static @Nullable Nodo siguiente() {
        Nodo mejor = null;
        for (Nodo n : nodos) {
            if (estado(n) != Estado.DISPONIBLE) continue;
            // Strict comparisons keep the first node in file order on a full tie of x and y.
            if (mejor == null || n.x() < mejor.x()
                    || (n.x() == mejor.x() && n.y() < mejor.y())) mejor = n;
        }
        return mejor;
    }

    /**
     * La misión que sigue tras completar {@code id}: la disponible de menor y entre las que
     * la requieren. Si no abre ninguna, {@link #siguiente}.
     */
    public static @Nullable Nodo despuesDe(String id) {
        Nodo mejor = null;
        for (Nodo n : nodos) {
            // Only direct children of id are considered; among equal y the first in file order
            // wins.
            if (n.requiere().contains(id) && estado(n) == Estado.DISPONIBLE
                    && (mejor == null || n.y() < mejor.y())) mejor = n;
        }
        // Falls back to the global pick when id unlocks nothing now, including when id is unknown.
        return mejor != null ? mejor : siguiente();
    }

    /** El título de la misión: por su clave, como hito formado o por el nombre del icono. */
    public static String titulo(Nodo n) {
        if (n.clave() != null) return Component.translatable("mision.celestech." + n.clave() + ".titulo").getString();
        if (n.hito() != null) return Component.translatable("mision.celestech.formada", n.icono().getHoverName()).getString();
        return n.icono().getHoverName().getString();
    }

    /** La instrucción concreta (qué hacer): por su clave, por el hito o la lista de ítems a conseguir. */
    public static String queHacer(Nodo n) {
        if (n.clave() != null) return Component.translatable("mision.celestech." + n.clave() + ".desc").getString();
        // The fabricador milestone is the only node with its own instruction text; other
        // milestones share one.
        if (n.hito() != null && n.id().equals("fabricador"))
            return Component.translatable("mision.celestech.formada.que.fabricador").getString();
        if (n.hito() != null) return Component.translatable("mision.celestech.formada.que").getString();
        StringBuilder sb = new StringBuilder();
        for (Item i : n.items()) {
            // Items are joined with a comma; an empty items list yields the consigue text with an
            // empty name list.
            if (sb.length() > 0) sb.append(", ");
            sb.append(new ItemStack(i).getHoverName().getString());
        }
        return Component.translatable("mision.celestech.consigue", sb.toString()).getString();
    }

    /** Para qué sirve: el resumen de su página de la wiki, o vacío si no tiene. */
    public static String paraQue(Nodo n) {
        // Returns the empty string both when the node has no page and when Wiki has no page by
        // that name.
        Wiki.Pagina p = n.pagina() == null ? null : Wiki.pagina(n.pagina());
        return p == null ? "" : p.resumen();
    }

    public static List<Nodo> hijos(String id) {
        List<Nodo> l = new ArrayList<>();
        for (Nodo n : nodos) if (n.requiere().contains(id)) l.add(n);
        return l;
    }

    /** Nodos de un acto: {@code [total, completadas]}. */
    public static int[] delActo(int acto) {
        int total = 0, hechos = 0;
        for (Nodo n : nodos) {
            if (n.acto() != acto) continue;
            total++;
            if (COMPLETADAS.contains(n.id())) hechos++;
        }
        // Index 0 is the total and index 1 is the number completed; an act with no nodes gives {0,
        // 0}.
        return new int[] {total, hechos};
    }

    public static void recargar(ResourceManager recursos) {
        List<Nodo> lista = new ArrayList<>();
        Map<String, Nodo> mapa = new HashMap<>();
        // Each reload builds fresh collections and swaps them in at the end, so readers never see
        // a half-filled list.
        try (Reader r = new InputStreamReader(
                recursos.getResourceOrThrow(CelesTech.id("misiones/arbol.json")).open(), StandardCharsets.UTF_8)) {
            JsonObject raiz = JsonParser.parseReader(r).getAsJsonObject();
            for (JsonElement e : raiz.getAsJsonArray("nodos")) {
                JsonObject o = e.getAsJsonObject();
                List<String> requiere = new ArrayList<>();
                // requiere is mandatory, and GsonHelper throws when it is absent; an empty array
                // makes the node available from the start.
                for (JsonElement p : GsonHelper.getAsJsonArray(o, "requiere")) requiere.add(p.getAsString());
                List<String> tambien = new ArrayList<>();
                if (o.has("tambien")) for (JsonElement p : o.getAsJsonArray("tambien")) tambien.add(p.getAsString());
                List<Item> items = new ArrayList<>();
                if (o.has("items")) for (JsonElement i : o.getAsJsonArray("items"))
                    items.add(Wiki.item(i.getAsString()));
                // Icon falls back to the first entry of items, else to holotableta; an empty items
                // array makes get(0) throw and ends the whole read here.
                String iconoId = GsonHelper.getAsString(o, "icono",
                        o.has("items") ? o.getAsJsonArray("items").get(0).getAsString() : "holotableta");
                Map<String, float[]> rutas = new HashMap<>();
                if (o.has("rutas")) for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("rutas").entrySet()) {
                    JsonArray a = en.getValue().getAsJsonArray();
                    // Points are flattened as x0,y0,x1,y1,...; a route of three points gives a
                    // float array of 6.
                    float[] v = new float[a.size() * 2];
                    for (int i = 0; i < a.size(); i++) {
                        JsonArray pt = a.get(i).getAsJsonArray();
                        v[2 * i] = pt.get(0).getAsFloat();
                        v[2 * i + 1] = pt.get(1).getAsFloat();
                    }
                    rutas.put(en.getKey(), v);
                }
                Nodo n = new Nodo(GsonHelper.getAsString(o, "id"), GsonHelper.getAsInt(o, "acto"),
                        GsonHelper.getAsInt(o, "tier", 1), tipoDe(GsonHelper.getAsString(o, "tipo", "objeto")),
                        GsonHelper.getAsInt(o, "x"), GsonHelper.getAsFloat(o, "y"),
                        requiere, tambien, items, o.has("hito") ? o.get("hito").getAsString() : null,
                        new ItemStack(Wiki.item(iconoId)),
                        o.has("pagina") ? o.get("pagina").getAsString() : null,
                        o.has("clave") ? o.get("clave").getAsString() : null, rutas);
                lista.add(n);
                // A repeated id replaces the earlier entry in the map while both stay in the list,
                // so nodo(id) returns the later one.
                mapa.put(n.id(), n);
            }
        } catch (Exception ex) {
            CelesTech.LOGGER.error("Misiones: no se pudo leer el árbol", ex);
        }
        // Assigned even after a read error, so a failed or partial load keeps the nodes parsed
        // before the failure and drops the previous tree; nodes, porId and the UI must cope with
        // an empty or cut-short list.
        nodos = lista;
        porId = mapa;
        CelesTech.LOGGER.info("Misiones: {} nodos", lista.size());
    }

    /** El tipo por su nombre en el JSON; por defecto objeto. */
    private static Tipo tipoDe(String s) {
        // Any unknown or misspelled tipo quietly becomes OBJETO.
        return switch (s) {
            case "maquina" -> Tipo.MAQUINA;
            case "hito" -> Tipo.HITO;
            default -> Tipo.OBJETO;
        };
    }
}
