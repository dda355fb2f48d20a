package com.velnevex.celestech.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * En el modo fondo (propiedad de sistema celestech.fondo) el juego no captura ni
 * suelta el cursor ni cambia la entrada cruda del ratón.
 */
@Mixin(InputConstants.class)
public abstract class FondoCursorMixin {

    @Inject(method = "grabOrReleaseMouse", at = @At("HEAD"), cancellable = true)
    private static void celestech$sinCursor(long ventana, int valor, double x, double y, CallbackInfo ci) {
        // The system property is read on every call, so it can change at runtime.
        if (Boolean.getBoolean("celestech.fondo")) ci.cancel();
    }

    @Inject(method = "updateRawMouseInput", at = @At("HEAD"), cancellable = true)
    private static void celestech$sinRaw(long ventana, boolean activar, CallbackInfo ci) {
        if (Boolean.getBoolean("celestech.fondo")) ci.cancel();
    }
}
