package com.velnevex.celestech.mixin;

import com.velnevex.celestech.cliente.cinematica.RelojCine;
import com.mojang.blaze3d.Blaze3D;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Con el reloj de cine activo, el tiempo del juego es el tiempo de rodaje.
 */
@Mixin(Blaze3D.class)
public abstract class Blaze3DMixin {

    /**
     * Every caller of getTime sees the filming clock while it is active, so frame timing and
     * animations follow it too.
     */
    @Inject(method = "getTime", at = @At("HEAD"), cancellable = true, remap = false)
    private static void celestech$tiempoDeRodaje(CallbackInfoReturnable<Double> cir) {
        if (RelojCine.activo()) cir.setReturnValue(RelojCine.segundos());
    }
}
