// Stand-in for Minecraft's ItemProperties (the game cannot be had here): the item model properties by item
// and name, readable back (what a model override would use).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(name, property);
        return property;
    }

    /**
     * Per item only; Minecraft also looks up its generic properties.
     */
    @Nullable
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        Map<ResourceLocation, ItemPropertyFunction> m = PROPERTIES.get(stack.getItem());
        return m == null ? null : m.get(name);
    }

    /** The property's value for a stack (0 when the item has no such property). */
    public static float valor(ItemStack stack, ResourceLocation name, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
        ItemPropertyFunction f = getProperty(stack, name);
        return f == null ? 0.0F : f.call(stack, level, entity, 0);
    }
}
