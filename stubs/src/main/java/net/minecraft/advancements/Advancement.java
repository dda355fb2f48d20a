// Stand-in for Minecraft's Advancement (the game cannot be had here): parent, criteria and requirements, read from the advancement JSON (display and rewards are not kept).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Map<String, Criterion<?>> criteria,
                          AdvancementRequirements requirements) {
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            AdvancementRequirements.CODEC.optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements())))
            .apply(i, (parent, criteria, requirements) -> new Advancement(parent, Collections.unmodifiableMap(new LinkedHashMap<>(criteria)),
                    requirements.orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())))));
}
