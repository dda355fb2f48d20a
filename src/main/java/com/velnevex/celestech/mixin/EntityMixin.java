/*
 * Overrides the color of an entity's glowing outline. A living entity whose Glowing effect has
 * amplifier 17 gets the fixed orange color; every other case falls through to the original
 * getTeamColor.
 */
package com.velnevex.celestech.mixin;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * El resplandor puesto por la Antena (amplificador 17) brilla en naranja; cualquier
 * otro resplandor conserva su color.
 */
@Mixin(Entity.class)
abstract class EntityMixin {

    private static final int NARANJA = 0xFF8A1F;

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void celestech$auraDeLaAntena(CallbackInfoReturnable<Integer> cir) {
        if ((Object) this instanceof LivingEntity vivo) {
            MobEffectInstance e = vivo.getEffect(MobEffects.GLOWING);
            // Any other amplifier, or no Glowing effect, leaves cir untouched, so the normal team
            // color still applies.
            if (e != null && e.getAmplifier() == 17) cir.setReturnValue(NARANJA);
        }
    }
}
