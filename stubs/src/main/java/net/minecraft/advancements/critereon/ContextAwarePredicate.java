// Stand-in for Minecraft's ContextAwarePredicate (the game cannot be had here): the "player" condition of a criterion, kept as its JSON. Understood: an empty object/list (anyone) and "type" (entity type id).
package net.minecraft.advancements.critereon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

public final class ContextAwarePredicate {
    /** Any value, carried as JSON. */
    static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(JsonElement input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<Pair<JsonElement, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(ops.convertTo(JsonOps.INSTANCE, input), ops.empty()));
        }
    };
    public static final Codec<ContextAwarePredicate> CODEC = JSON.xmap(ContextAwarePredicate::new, p -> p.json);

    private final JsonElement json;

    public ContextAwarePredicate(JsonElement json) { this.json = json; }

    public JsonElement json() { return json; }

    /** Whether the entity passes; a condition this stand-in does not know fails. */
    public boolean matches(Entity entity) {
        // Any non-empty condition list fails here, unlike Minecraft, which tests each loot
        // condition in it.
        if (json.isJsonArray()) return json.getAsJsonArray().isEmpty();
        if (!json.isJsonObject()) return false;
        JsonObject o = json.getAsJsonObject();
        for (String key : o.keySet()) {
            if (!key.equals("type")) return false;
            String type = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
            if (!Objects.equals(type, net.minecraft.resources.ResourceLocation.parse(o.get("type").getAsString()).toString())) {
                return false;
            }
        }
        return true;
    }
}
