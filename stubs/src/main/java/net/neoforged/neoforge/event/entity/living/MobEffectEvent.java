// Stand-in for NeoForge's MobEffectEvent (the loader cannot be had here): effects reaching an entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public abstract class MobEffectEvent extends LivingEvent {
    @Nullable
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, @Nullable MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    @Nullable
    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Whether an effect may be applied; DEFAULT leaves it to the entity. */
    public static class Applicable extends MobEffectEvent {
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }

        @Override
        public MobEffectInstance getEffectInstance() { return super.getEffectInstance(); }

        public void setResult(Result result) { this.result = result; }

        public Result getResult() { return result; }

        public enum Result { APPLY, DO_NOT_APPLY, DEFAULT }
    }
}
