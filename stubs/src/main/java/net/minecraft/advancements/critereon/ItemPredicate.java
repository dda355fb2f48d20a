// Stand-in for Minecraft's ItemPredicate (the game cannot be had here): {"items": id | [ids] | "#tag", "count": n | {"min", "max"}}, matched against a stack.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public record ItemPredicate(JsonObject json) {
    public static final Codec<ItemPredicate> CODEC = ContextAwarePredicate.JSON.xmap(
            j -> new ItemPredicate(j.getAsJsonObject()), ItemPredicate::json);

    /**
     * Only "items" and "count" are checked; other keys pass, unlike Minecraft's ItemPredicate,
     * which also tests its other conditions such as components.
     */
    public boolean test(ItemStack stack) {
        if (json.has("items")) {
            JsonElement items = json.get("items");
            boolean any = false;
            for (JsonElement e : items.isJsonArray() ? items.getAsJsonArray() : java.util.List.of(items)) {
                String id = e.getAsString();
                any |= id.startsWith("#")
                        ? stack.is(TagKey.create(Registries.ITEM, ResourceLocation.parse(id.substring(1))))
                        : ResourceLocation.parse(id).equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
            if (!any) return false;
        }
        if (json.has("count")) {
            JsonElement c = json.get("count");
            int min = c.isJsonPrimitive() ? c.getAsInt() : c.getAsJsonObject().has("min") ? c.getAsJsonObject().get("min").getAsInt() : Integer.MIN_VALUE;
            int max = c.isJsonPrimitive() ? c.getAsInt() : c.getAsJsonObject().has("max") ? c.getAsJsonObject().get("max").getAsInt() : Integer.MAX_VALUE;
            if (stack.getCount() < min || stack.getCount() > max) return false;
        }
        return true;
    }
}
