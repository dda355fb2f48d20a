// Stand-in for Minecraft's MobEffects (the game cannot be had here): the vanilla effects, registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Only these seven of the game's effects are registered; any other id finds no holder, so
 * MobEffectInstance.load gives null.
 */
public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 3402751)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> POISON = register("poison", new Periodico(MobEffectCategory.HARMFUL, 8889187, 25) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) {
            if (e.getHealth() > 1f) e.hurt(e.damageSources().magic(), 1f);
            return true;
        }
    });
    public static final Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 5797459) {
        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) { return true; }
        @Override public boolean applyEffectTick(LivingEntity e, int amp) {
            if (e instanceof Player p) p.causeFoodExhaustion(0.005f * (amp + 1));
            return true;
        }
    });
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 16750848));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 16185078));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 2039587));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 9740385));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 9520880));
    private static Holder<MobEffect> register(String id, MobEffect e) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id),
                e.withDescriptionId("effect.minecraft." + id));
    }

    /** Efecto que actúa cada {@code intervalo >> amplificador} ticks. */
    private static class Periodico extends MobEffect {
        private final int intervalo;

        Periodico(MobEffectCategory c, int color, int intervalo) {
            super(c, color);
            this.intervalo = intervalo;
        }

        @Override public boolean shouldApplyEffectTickThisTick(int d, int amp) {
            int k = intervalo >> amp;
            return k <= 0 || d % k == 0;
        }
    }
}
