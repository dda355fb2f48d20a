// Stand-in for Minecraft's MobEffect (the game cannot be had here): category, colour, attribute modifiers and a per-tick action.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Modificador> modifiers = new LinkedHashMap<>();
    private String descriptionId = "";

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantenous() { return false; }
    /**
     * Returns only what withDescriptionId stored, which MobEffects sets on registration; the game
     * derives the id from the effect's registry key.
     */
    public String getDescriptionId() { return descriptionId; }
    MobEffect withDescriptionId(String id) { descriptionId = id; return this; }

    /** Acción de cada tick en que {@link #shouldApplyEffectTickThisTick} es cierto; false quita el efecto. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public MobEffect addAttributeModifier(Holder<Attribute> a, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        modifiers.put(a, new Modificador(id, amount, op));
        return this;
    }

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = map.getInstance(a);
            if (i != null) {
                i.removeModifier(m.id());
                i.addPermanentModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.op()));
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap map) {
        modifiers.forEach((a, m) -> {
            AttributeInstance i = map.getInstance(a);
            if (i != null) i.removeModifier(m.id());
        });
    }

    private record Modificador(ResourceLocation id, double amount, AttributeModifier.Operation op) {}
}
