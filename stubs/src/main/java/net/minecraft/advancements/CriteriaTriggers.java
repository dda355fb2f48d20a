// Stand-in for Minecraft's CriteriaTriggers (the game cannot be had here): the vanilla triggers CelesTech uses, registered in the trigger registry.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CriteriaTriggers {
    private CriteriaTriggers() {}

    public static final InventoryChangeTrigger INVENTORY_CHANGED = register("inventory_changed", new InventoryChangeTrigger());

    /** Touches the class so the vanilla triggers are in the registry (the host calls it before loading data). */
    public static CriterionTrigger<?> bootstrap(Registry<CriterionTrigger<?>> registry) {
        return INVENTORY_CHANGED;
    }

    public static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, name, trigger);
    }
}
