// Stand-in for Minecraft's Criterion (the game cannot be had here): a trigger and its conditions, read from {"trigger": id, "conditions": {...}}.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
    public static final Codec<Criterion<?>> CODEC = BuiltInRegistries.TRIGGER_TYPES.byNameCodec()
            .dispatch("trigger", Criterion::trigger, Criterion::criterionCodec);

    private static <T extends CriterionTriggerInstance> MapCodec<Criterion<T>> criterionCodec(CriterionTrigger<T> trigger) {
        return trigger.codec().fieldOf("conditions").xmap(i -> new Criterion<>(trigger, i), Criterion::triggerInstance);
    }
}
