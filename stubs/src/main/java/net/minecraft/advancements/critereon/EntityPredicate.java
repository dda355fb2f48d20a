// Stand-in for Minecraft's EntityPredicate (the game cannot be had here): only the advancement codec CelesTech uses.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;

public final class EntityPredicate {
    private EntityPredicate() {}

    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = ContextAwarePredicate.CODEC;
}
