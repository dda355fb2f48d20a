// Stand-in for Minecraft's GsonHelper (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

/** Typed reads of JSON object members; missing or mistyped members throw JsonSyntaxException unless a fallback is given. */
public final class GsonHelper {
    private GsonHelper() { }

    /**
     * Treats a member holding JSON null as missing, so every fallback overload below returns its
     * fallback for it. Minecraft's fallback overloads test only that the key is present, so they
     * throw on an explicit null.
     */
    public static boolean isValidNode(JsonObject o, String key) { return o != null && o.get(key) != null && !o.get(key).isJsonNull(); }
    public static boolean isStringValue(JsonObject o, String key) { return isValidNode(o, key) && o.get(key) instanceof JsonPrimitive p && p.isString(); }
    public static boolean isNumberValue(JsonObject o, String key) { return isValidNode(o, key) && o.get(key) instanceof JsonPrimitive p && p.isNumber(); }

    private static JsonElement miembro(JsonObject o, String key, String tipo) {
        if (!isValidNode(o, key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a " + tipo);
        return o.get(key);
    }

    private static JsonPrimitive primitivo(JsonObject o, String key, String tipo) {
        JsonElement e = miembro(o, key, tipo);
        if (e instanceof JsonPrimitive p) return p;
        throw new JsonSyntaxException("Expected " + key + " to be a " + tipo + ", was " + e);
    }

    public static String getAsString(JsonObject o, String key) { return primitivo(o, key, "string").getAsString(); }
    public static String getAsString(JsonObject o, String key, String fallback) { return isValidNode(o, key) ? getAsString(o, key) : fallback; }

    public static boolean getAsBoolean(JsonObject o, String key) { return primitivo(o, key, "Boolean").getAsBoolean(); }
    public static boolean getAsBoolean(JsonObject o, String key, boolean fallback) { return isValidNode(o, key) ? getAsBoolean(o, key) : fallback; }

    private static Number numero(JsonObject o, String key, String tipo) {
        JsonPrimitive p = primitivo(o, key, tipo);
        if (!p.isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a " + tipo + ", was " + p);
        return p.getAsNumber();
    }

    public static int getAsInt(JsonObject o, String key) { return numero(o, key, "Int").intValue(); }
    public static int getAsInt(JsonObject o, String key, int fallback) { return isValidNode(o, key) ? getAsInt(o, key) : fallback; }
    public static long getAsLong(JsonObject o, String key) { return numero(o, key, "Long").longValue(); }
    public static long getAsLong(JsonObject o, String key, long fallback) { return isValidNode(o, key) ? getAsLong(o, key) : fallback; }
    public static float getAsFloat(JsonObject o, String key) { return numero(o, key, "Float").floatValue(); }
    public static float getAsFloat(JsonObject o, String key, float fallback) { return isValidNode(o, key) ? getAsFloat(o, key) : fallback; }
    public static double getAsDouble(JsonObject o, String key) { return numero(o, key, "Double").doubleValue(); }
    public static double getAsDouble(JsonObject o, String key, double fallback) { return isValidNode(o, key) ? getAsDouble(o, key) : fallback; }

    public static JsonObject getAsJsonObject(JsonObject o, String key) {
        JsonElement e = miembro(o, key, "JsonObject");
        if (e instanceof JsonObject r) return r;
        throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + e);
    }

    public static JsonObject getAsJsonObject(JsonObject o, String key, JsonObject fallback) { return isValidNode(o, key) ? getAsJsonObject(o, key) : fallback; }

    public static JsonArray getAsJsonArray(JsonObject o, String key) {
        JsonElement e = miembro(o, key, "JsonArray");
        if (e instanceof JsonArray r) return r;
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + e);
    }

    public static JsonArray getAsJsonArray(JsonObject o, String key, JsonArray fallback) { return isValidNode(o, key) ? getAsJsonArray(o, key) : fallback; }

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e instanceof JsonObject o) return o;
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }

    /**
     * Both overloads go through JsonParser, which reads leniently. Malformed JSON that Minecraft's
     * GsonHelper.parse rejects in its default strict mode can therefore parse here.
     */
    public static JsonObject parse(String json) { return convertToJsonObject(JsonParser.parseString(json), "json"); }
    public static JsonObject parse(Reader reader) { return convertToJsonObject(JsonParser.parseReader(reader), "json"); }
}
