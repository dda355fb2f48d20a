/*
 * Loads wiki pages and categories from JSON under wiki/<language> in the celestech namespace and
 * keeps them in static snapshots. It then serves page lookup, category listings,
 * accent-insensitive search and an item-to-page index. recargar builds fresh maps and swaps them
 * in, so until it first runs every query returns empty results. Block text resolves {class:id}
 * markers against live game data each time it is read, so numbers follow the current configuration
 * and the recipes loaded.
 */
package com.velnevex.celestech.cliente.guia.wiki;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.fundicion.CalorAstro;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Datos de la wiki: páginas y categorías leídas de JSON en wiki/&lt;idioma&gt;,
 * con búsqueda por texto y por objeto.
 */
public final class Wiki {

    private Wiki() {}

    public record Categoria(String id, String titulo, ItemStack icono, int orden) {}

    public record Bloque(String tipo, JsonObject datos) {

        /** El texto del bloque con sus marcas {valor:id} ya resueltas. */
        public String texto(String clave) {
            // A missing key reads as an empty string, and resolution runs on every call rather
            // than once at load time.
            return valores(GsonHelper.getAsString(datos, clave, ""));
        }
    }

    /**
     * Marcas {@code {clase:id}} del texto que se sustituyen por el valor
     * actual: fe, k y tier de un astro, vida de un astro según la
     * configuración, fusion de una receta de fundición y guarda, la
     * capacidad de una familia de astros.
     */
    private static final Pattern VALOR =
            Pattern.compile("\\{(fe|guarda|k|tier|fusion|vida):([a-z_]+)}");
    /**
     * Index 0 is empty, and the tier is clamped to 0..5 before it is used as an index.
     */
    private static final String[] ROMANOS = {"", "I", "II", "III", "IV", "V"};

    static String valores(String s) {
        // Fast path: text without any brace cannot contain a marker.
        if (s.indexOf('{') < 0) return s;
        Matcher m = VALOR.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            // The default replacement is the marker's own text, so an unknown id is left visible
            // as written.
            String v = m.group(0);
            String clase = m.group(1);
            if (clase.equals("vida")) {
                for (TipoAstro a : TipoAstro.values())
                    if (a.getSerializedName().equals(m.group(2))) {
                        long min = Math.max(1, Math.round(a.vidaMinutos()
                                * Configuracion.generadorMultiplicadorVida()));
                        // Minutes are rounded after the config multiplier and are at least 1.
                        // Examples: 45 gives "45 min", 120 gives "2 h" and 90 gives "1 h 30 min".
                        // When the config turns astro life off, the text is "∞".
                        v = !Configuracion.generadorVidaAstros() ? "∞"
                                : min < 60 ? min + " min"
                                : min % 60 == 0 ? (min / 60) + " h"
                                : (min / 60) + " h " + (min % 60) + " min";
                    }
            } else if (clase.equals("fe") || clase.equals("k") || clase.equals("tier")) {
                for (TipoAstro a : TipoAstro.values())
                    if (a.getSerializedName().equals(m.group(2)))
                        v = clase.equals("fe") ? Numeros.miles(a.fePorTick())
                                : clase.equals("k") ? Numeros.miles(CalorAstro.temperaturaPegada(a))
                                : ROMANOS[Math.max(0, Math.min(5, a.tier()))];
            } else if (clase.equals("fusion")) {
                // Looks up celestech:fundicion/<id>. porId gives null without a world or for an
                // unknown recipe, and then the marker is left unchanged.
                if (RecetasWiki.porId("celestech:fundicion/" + m.group(2)) instanceof RecipeHolder<?> h
                        && h.value() instanceof RecetaFundicion f)
                    v = Numeros.miles(f.fusion());
            } else {
                // This branch handles "guarda", the only class the pattern allows that is not
                // handled above. It matches the id against each family's modelo.
                for (FamiliaAstro f : FamiliaAstro.values())
                    if (f.modelo().equals(m.group(2)))
                        v = Numeros.miles(f.capacidad());
            }
            // quoteReplacement stops a $ or \ in the value from being read as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        m.appendTail(b);
        return b.toString();
    }

    public record Pagina(String id, String titulo, String categoria, ItemStack icono,
            int orden, String resumen, List<Item> objetos, List<Bloque> bloques) {}

    /**
     * Replaced as a whole by recargar and never changed in place. The initial values are empty
     * immutable collections.
     */
    private static Map<String, Pagina> paginas = Map.of();
    private static List<Categoria> categorias = List.of();
    /** objeto → primera página que lo cita. */
    private static Map<Item, String> porObjeto = Map.of();

    @Nullable
    public static Pagina pagina(String id) {
        return paginas.get(id);
    }

    public static List<Categoria> categorias() {
        return categorias;
    }

    /** Páginas de una categoría, ordenadas por su campo {@code orden}. */
    public static List<Pagina> de(String categoria) {
        List<Pagina> l = new ArrayList<>();
        for (Pagina p : paginas.values())
            if (p.categoria().equals(categoria)) l.add(p);
        // Returns a new list on each call. Pages with the same orden are sorted by title.
        l.sort(Comparator.comparingInt(Pagina::orden).thenComparing(Pagina::titulo));
        return l;
    }

    /** La página que documenta un objeto, o null si ninguna lo cita. */
    @Nullable
    public static String paginaDe(Item item) {
        return porObjeto.get(item);
    }

    public static int total() {
        return paginas.size();
    }

    /** Búsqueda sin acentos sobre título, resumen y nombres de objeto. */
    public static List<Pagina> buscar(String consulta) {
        String q = normal(consulta);
        List<Pagina> l = new ArrayList<>();
        // A query that is blank after normalizing matches nothing, instead of matching every page.
        if (q.isBlank()) return l;
        for (Pagina p : paginas.values()) {
            boolean ok = normal(p.titulo()).contains(q)
                    || normal(p.resumen()).contains(q);
            // Item names come from getHoverName, so they are searched in the client's current
            // language.
            for (Item i : p.objetos())
                ok |= normal(new ItemStack(i).getHoverName().getString()).contains(q);
            if (ok) l.add(p);
        }
        // false sorts before true, so pages whose title contains the query come first, then all
        // pages are sorted alphabetically by title.
        l.sort(Comparator.comparing((Pagina p) -> !normal(p.titulo()).contains(q))
                .thenComparing(Pagina::titulo));
        return l;
    }

    public static String normal(String s) {
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} removes
        // the marks, so "Fusión" becomes "fusion".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    // Carga en orden es_es, en_us y el idioma del cliente; cada uno pisa las
    // páginas y categorías del anterior.

    public static void recargar(ResourceManager recursos) {
        // The selected client language is loaded last, so its files win. If it is es_es or en_us,
        // that folder is simply read twice.
        String idioma = Minecraft.getInstance().getLanguageManager().getSelected();
        Map<String, Pagina> nuevas = new LinkedHashMap<>();
        Map<String, Categoria> cats = new LinkedHashMap<>();
        for (String lang : new String[] {"es_es", "en_us", idioma}) {
            String carpeta = "wiki/" + lang;
            // Pages are keyed by file name. A later language's file with the same name replaces
            // the earlier page but keeps its position in the LinkedHashMap.
            recursos.listResources(carpeta, r -> r.getNamespace().equals("celestech")
                            && r.getPath().endsWith(".json"))
                    .forEach((ruta, recurso) -> {
                        // Strips the folder and the ".json" suffix, so "wiki/es_es/sol.json"
                        // becomes the page id "sol".
                        String nombre = ruta.getPath().substring(ruta.getPath().lastIndexOf('/') + 1,
                                ruta.getPath().length() - ".json".length());
                        try (Reader r = new InputStreamReader(recurso.open(), StandardCharsets.UTF_8)) {
                            var json = JsonParser.parseReader(r);
                            if (nombre.equals("_categorias")) {
                                for (JsonElement e : json.getAsJsonArray()) {
                                    JsonObject o = e.getAsJsonObject();
                                    // id and titulo have no default, so a category without them
                                    // throws, and the file stops at that entry. Categories already
                                    // read from it are kept.
                                    String id = GsonHelper.getAsString(o, "id");
                                    cats.put(id, new Categoria(id,
                                            GsonHelper.getAsString(o, "titulo"),
                                            icono(GsonHelper.getAsString(o, "icono", "")),
                                            GsonHelper.getAsInt(o, "orden", 100)));
                                }
                            } else {
                                nuevas.put(nombre, leer(nombre, json.getAsJsonObject()));
                            }
                        } catch (Exception ex) {
                            // A file that fails to parse is logged and skipped, and loading goes
                            // on with the remaining files.
                            CelesTech.LOGGER.error("Wiki: no se pudo leer {}", ruta, ex);
                        }
                    });
        }
        Map<Item, String> objetos = new HashMap<>();
        for (Pagina p : nuevas.values())
            for (Item i : p.objetos()) objetos.putIfAbsent(i, p.id());
        List<Categoria> lista = new ArrayList<>(cats.values());
        // The sort is stable, so categories with equal orden keep the order they were first read
        // in.
        lista.sort(Comparator.comparingInt(Categoria::orden));
        // The new maps are built fully before they are assigned, so readers only see the old
        // snapshot or the complete new one.
        paginas = nuevas;
        categorias = lista;
        porObjeto = objetos;
        CelesTech.LOGGER.info("Wiki: {} páginas en {} categorías ({})",
                nuevas.size(), lista.size(), idioma);
    }

    private static Pagina leer(String id, JsonObject o) {
        List<Item> objetos = new ArrayList<>();
        if (o.has("objetos"))
            for (JsonElement e : o.getAsJsonArray("objetos")) {
                Item i = item(e.getAsString());
                // Ids that do not resolve come back as AIR and are dropped from the list.
                if (i != Items.AIR) objetos.add(i);
            }
        List<Bloque> bloques = new ArrayList<>();
        JsonArray a = GsonHelper.getAsJsonArray(o, "bloques", new JsonArray());
        for (JsonElement e : a) {
            JsonObject b = e.getAsJsonObject();
            // A block with no "tipo" defaults to "texto". The whole JSON object is kept as its
            // data, so any field can be read later through texto.
            bloques.add(new Bloque(GsonHelper.getAsString(b, "tipo", "texto"), b));
        }
        // Icon precedence: an explicit "icono" first, then the first listed item's registry id,
        // then an empty string, which icono turns into a book.
        String icono = GsonHelper.getAsString(o, "icono",
                objetos.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(objetos.get(0)).toString());
        return new Pagina(id,
                GsonHelper.getAsString(o, "titulo", id),
                GsonHelper.getAsString(o, "categoria", "otros"),
                icono(icono),
                GsonHelper.getAsInt(o, "orden", 100),
                GsonHelper.getAsString(o, "resumen", ""),
                objetos, bloques);
    }

    public static Item item(String id) {
        // A bare id gets the celestech namespace, so "sol" and "celestech:sol" resolve to the same
        // item.
        ResourceLocation rl = ResourceLocation.tryParse(
                id.contains(":") ? id : "celestech:" + id);
        // Unparseable ids give AIR. Unknown ids also give AIR, because the item registry falls
        // back to its default entry.
        return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
    }

    private static ItemStack icono(String id) {
        // An empty id shows a book. A non-empty id that does not resolve becomes a stack of AIR.
        return id.isEmpty() ? new ItemStack(Items.BOOK) : new ItemStack(item(id));
    }
}
