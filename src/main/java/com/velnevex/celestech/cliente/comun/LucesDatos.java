package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Datos declarativos de las luces de las máquinas ({@code celestech:luces/<modelo>.json}): por nombre de
 * hueso del geo, el color de ese emisor, su clase y, opcionalmente, los cubos y colores por cubo.
 */
public final class LucesDatos {
    private LucesDatos() {
    }

    /**
     * Luz declarada para un hueso.
     *
     * @param superficie si la clase declarada es {@code "superficie"}.
     * @param color color del hueso (0xRRGGBB).
     * @param cubos índices de los cubos del geo que forman el emisor; null = no se declararon.
     * @param materiales color por nombre de cubo (0xRRGGBB); vacío si no se declararon.
     * @param fuerza intensidad del emisor (0..1), 1 por defecto.
     */
    public record Luz(boolean superficie, int color, int @Nullable [] cubos, Map<String, Integer> materiales,
                      float fuerza) {}

    // luces por id de modelo y nombre de hueso
    private static Map<String, Map<String, Luz>> DATOS = Map.of();
    /** Cubos pintados por modelo (clave {@code _pintadas}) y nombre de hueso. */
    private static Map<String, Map<String, int[]>> PINTADAS = Map.of();

    private static String id(ResourceLocation geo) {
        String p = geo.getPath();
        // The id is the file name without the folder and without ".geo.json"; for example,
        // "geo/block/motor.geo.json" gives "motor".
        return p.substring(p.lastIndexOf('/') + 1).replace(".geo.json", "");
    }

    /** Cubos pintados del modelo para un hueso, o null si no hay. */
    public static int @Nullable [] pintadas(@Nullable ResourceLocation geo, String hueso) {
        if (geo == null) return null;
        Map<String, int[]> m = PINTADAS.get(id(geo));
        return m == null ? null : m.get(hueso);
    }

    /** La textura-máscara del modelo, nombrada por su id. */
    public static ResourceLocation mascara(ResourceLocation geo) {
        return CelesTech.id("textures/block/" + id(geo) + "_luz.png");
    }

    /** La luz declarada para un hueso del modelo, o null si no emite. */
    @Nullable
    public static Luz de(@Nullable ResourceLocation geo, String hueso) {
        if (geo == null) return null;
        Map<String, Luz> m = DATOS.get(id(geo));
        return m == null ? null : m.get(hueso);
    }

    /** (Re)lee todos los {@code luces/<id>.json} (se salta {@code manual.json}). */
    public static void recargar(ResourceManager recursos) {
        Map<String, Map<String, Luz>> nuevos = new HashMap<>();
        Map<String, Map<String, int[]>> pintadas = new HashMap<>();
        // manual.json is excluded; subfolders are included, but their id keeps the relative path.
        recursos.listResources("luces", r -> r.getNamespace().equals("celestech")
                && r.getPath().endsWith(".json") && !r.getPath().endsWith("/manual.json")).forEach((ruta, recurso) -> {
            // Example: "luces/motor.json" gives "motor".
            String id = ruta.getPath().substring("luces/".length(), ruta.getPath().length() - ".json".length());
            try (Reader r = recurso.openAsReader()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                Map<String, Luz> luces = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    // The reserved key _pintadas is not a bone; it holds lists of cubes per bone
                    // and does not appear in DATOS.
                    if (e.getKey().equals("_pintadas")) { // cubos pintados por hueso
                        Map<String, int[]> p = new HashMap<>();
                        for (Map.Entry<String, JsonElement> h : o.entrySet()) {
                            JsonArray a = h.getValue().getAsJsonArray();
                            int[] c = new int[a.size()];
                            for (int i = 0; i < c.length; i++) c[i] = a.get(i).getAsInt();
                            p.put(h.getKey(), c);
                        }
                        pintadas.put(id, p);
                        continue;
                    }
                    // cubos (opcional): qué cubos del geo forman el emisor
                    int[] cubos = null;
                    if (o.has("cubos")) {
                        JsonArray a = o.getAsJsonArray("cubos");
                        cubos = new int[a.size()];
                        for (int i = 0; i < cubos.length; i++) {
                            cubos[i] = a.get(i).getAsInt();
                        }
                    }
                    // The color is required and must be "#RRGGBB": the first character is dropped
                    // and the rest is parsed as hex; a missing color throws and the whole file is
                    // discarded.
                    int color = Integer.parseInt(o.get("color").getAsString().substring(1), 16); // "#RRGGBB"
                    // materiales (opcional): objeto nombre del cubo → "#RRGGBB", o lista de
                    // nombres que toman el color del hueso.
                    Map<String, Integer> materiales = new HashMap<>();
                    if (o.has("materiales")) {
                        JsonElement m = o.get("materiales");
                        if (m.isJsonObject()) for (Map.Entry<String, JsonElement> c : m.getAsJsonObject().entrySet())
                            materiales.put(c.getKey(), Integer.parseInt(c.getValue().getAsString().substring(1), 16));
                        else for (JsonElement c : m.getAsJsonArray()) materiales.put(c.getAsString(), color);
                    }
                    // A missing fuerza means 1; values outside the range are clamped to 0..1.
                    float fuerza = o.has("fuerza") ? Math.clamp(o.get("fuerza").getAsFloat(), 0f, 1f) : 1f;
                    // The clase field is required; any value other than "superficie" yields a
                    // non-surface light.
                    luces.put(e.getKey(), new Luz("superficie".equals(o.get("clase").getAsString()), color, cubos, materiales, fuerza));
                }
                nuevos.put(id, luces);
            } catch (Exception ex) {
                // A faulty file is logged and skipped without aborting the other files, and its id
                // is left without lights.
                CelesTech.LOGGER.error("No se pudieron leer las luces de {}", ruta, ex);
            }
        });
        // The maps are built apart and swapped in at the end, so readers never see a half-loaded
        // state.
        DATOS = nuevos;
        PINTADAS = pintadas;
        CelesTech.LOGGER.info("Luces: {} máquinas", nuevos.size());
    }
}
