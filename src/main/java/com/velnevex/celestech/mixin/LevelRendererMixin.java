package com.velnevex.celestech.mixin;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
import com.velnevex.celestech.cliente.cielo.Planetas;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cuando la luna con detalle la sustituye, la luna de vanilla se pinta con tamaño cero.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {

    /**
     * Only for logging the replacement once per session.
     */
    private static boolean lunaAvisada;

    /**
     * Every 20.0F constant in renderSky goes through here, not just the moon's size.
     */
    @ModifyConstant(method = "renderSky", constant = @Constant(floatValue = 20.0F))
    private float celestech$lunaConDetalle(float tam) {
        boolean tapar = Planetas.lunaDeVanillaOculta();
        if (tapar && !lunaAvisada) {
            lunaAvisada = true;
            CelesTech.LOGGER.info("La luna cuadrada de vanilla se tapa: la sustituye la del detalle");
        }
        // Size zero keeps the draw call but leaves nothing visible.
        return tapar ? 0f : tam;
    }

    /**
     * El brillo de las estrellas de vanilla se escala según la vista de la máquina.
     */
    @ModifyExpressionValue(method = "renderSky", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getStarBrightness(F)F"))
    private float celestech$estrellasConZoom(float brillo) {
        // A factor of 0 hides the vanilla stars and 1 leaves them unchanged.
        return brillo * VistaMaquina.brilloEstrellasVanilla();
    }

    /**
     * Cuenta cada sección marcada para rehacerse.
     */
    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"))
    private void celestech$seccionRehecha(int x, int y, int z, boolean ahora, CallbackInfo ci) {
        // Counts the request to rebuild, not the rebuild itself, so repeated marks of one section
        // all count.
        Medicion.seccion();
    }
}
