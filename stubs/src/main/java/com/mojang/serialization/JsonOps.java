// Stand-in for DataFixerUpper's JsonOps (the library is not on the classpath here): only what CelesTech calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** DynamicOps over Gson's JSON tree. */
public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * DataFixerUpper's JsonOps also has a COMPRESSED instance, whose constructor flag lets strings
     * be read as numbers and numbers as strings. This stub has no such flag, so it behaves only
     * like the uncompressed INSTANCE.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() { }

    public JsonElement empty() { return JsonNull.INSTANCE; }
    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray a = new JsonArray();
        input.forEach(a::add);
        return a;
    }

    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        // JsonNull elements stay in the stream as JsonNull in this stub, whereas DataFixerUpper's
        // JsonOps turns each of them into null. getMapValues below does turn null values into
        // null, as the library does.
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a json array: " + input);
    }

    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }

    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input instanceof JsonObject o) {
            return DataResult.success(o.entrySet().stream()
                    .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue() instanceof JsonNull ? null : e.getValue())));
        }
        return DataResult.error(() -> "Not a JSON object: " + input);
    }

    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (!(list instanceof JsonArray) && list != empty()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        JsonArray a = new JsonArray();
        if (list instanceof JsonArray l) a.addAll(l);
        a.add(value);
        return DataResult.success(a);
    }

    public DataResult<JsonElement> mergeToList(JsonElement list, java.util.List<JsonElement> values) {
        if (!(list instanceof JsonArray) && list != empty()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        JsonArray a = new JsonArray();
        if (list instanceof JsonArray l) a.addAll(l);
        values.forEach(a::add);
        return DataResult.success(a);
    }

    public DataResult<JsonElement> mergeToMap(JsonElement map, java.util.Map<JsonElement, JsonElement> values) {
        if (!(map instanceof JsonObject) && map != empty()) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        JsonObject o = new JsonObject();
        if (map instanceof JsonObject m) m.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        for (var e : values.entrySet()) {
            if (!(e.getKey() instanceof JsonPrimitive k && k.isString())) return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            o.add(e.getKey().getAsString(), e.getValue());
        }
        return DataResult.success(o);
    }

    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        if (input instanceof JsonPrimitive p) {
            if (p.isString()) return outOps.createString(p.getAsString());
            if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
            java.math.BigDecimal d = p.getAsBigDecimal();
            try {
                long l = d.longValueExact();
                if ((byte) l == l) return outOps.createByte((byte) l);
                if ((short) l == l) return outOps.createShort((short) l);
                if ((int) l == l) return outOps.createInt((int) l);
                return outOps.createLong(l);
            } catch (ArithmeticException e) {
                double v = d.doubleValue();
                return (float) v == v ? outOps.createFloat((float) v) : outOps.createDouble(v);
            }
        }
        return outOps.empty();
    }

    @Override public String toString() { return "JSON"; }
}
