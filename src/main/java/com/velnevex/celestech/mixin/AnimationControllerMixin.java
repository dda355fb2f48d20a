/*
 * Intercepts GeckoLib's createInitialQueues. When the colasAnimacion switch is on and the existing
 * queue map already covers exactly the incoming bones, it empties the nine keyframe queues of each
 * existing BoneAnimationQueue and cancels the original, so no new queues are built. Any mismatch
 * returns early, and the original method then runs unchanged.
 */
package com.velnevex.celestech.mixin;

import com.velnevex.celestech.cliente.medicion.Interruptores;

import java.util.Collection;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Si los huesos son los mismos que ya tienen cola, en vez de recrear las colas de
 * animación se vacían las existentes. Va detrás de un interruptor.
 */
@Mixin(value = AnimationController.class, remap = false)
public abstract class AnimationControllerMixin {
    @Shadow @Final protected Map<String, BoneAnimationQueue> boneAnimationQueues;

    @Inject(method = "createInitialQueues", at = @At("HEAD"), cancellable = true)
    private void celestech$reutilizarColas(Collection<GeoBone> bones, CallbackInfo ci) {
        // A size mismatch means a bone was added or removed, so the original rebuild has to run.
        if (!Interruptores.colasAnimacion || boneAnimationQueues.size() != bones.size()) return;

        for (GeoBone hueso : bones) {
            BoneAnimationQueue cola = boneAnimationQueues.get(hueso.getName());
            // Bones are compared by identity, not by name alone: a same-named bone that is a
            // different object leaves its queue pointing at the old bone, so the queues are
            // rebuilt.
            if (cola == null || cola.bone() != hueso) return;
        }

        for (BoneAnimationQueue cola : boneAnimationQueues.values()) {
            cola.rotationXQueue().clear();
            cola.rotationYQueue().clear();
            cola.rotationZQueue().clear();
            cola.positionXQueue().clear();
            cola.positionYQueue().clear();
            cola.positionZQueue().clear();
            cola.scaleXQueue().clear();
            cola.scaleYQueue().clear();
            cola.scaleZQueue().clear();
        }
        ci.cancel();
    }
}
