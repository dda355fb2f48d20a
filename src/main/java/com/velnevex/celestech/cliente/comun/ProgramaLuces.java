package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.renderer.LightTexture;

import org.jetbrains.annotations.Nullable;

/** Programa de brillo de los huesos luminosos de un bloque. */
public interface ProgramaLuces<T> {
    /** Fracción de color que conserva una lámpara apagada. */
    float APAGADA = 0.30f;

    /** Cuánto brilla el hueso. */
    float intensidad(String hueso, T ahora, float instante);

    /** Halo del hueso, o {@code null} si no tiene. */
    default float @Nullable [] halo(String hueso) {
        return null;
    }

    /** La luz propia del brillo junto a la del entorno: se queda la mayor en cada canal. */
    static int luzPropia(int luz, float brillo) {
        // Brightness 1 gives full light 15 in both block and sky channels.
        int propia = Math.round(15 * brillo);
        return LightTexture.pack(
                Math.max(LightTexture.block(luz), propia), Math.max(LightTexture.sky(luz), propia));
    }

    /** Tiñe el color con el tinte según el brillo, conservando el alfa. */
    static int colorLampara(int color, float brillo, int tinte) {
        int k = Math.round(255 * (APAGADA + (1 - APAGADA) * brillo));
        // The channel scale runs from 30% off to 100% at full brightness; for example brillo 0.5
        // gives k = 166.
        return (color & 0xff000000) | (k * (tinte >> 16 & 0xff) / 255) << 16
                | (k * (tinte >> 8 & 0xff) / 255) << 8 | (k * (tinte & 0xff) / 255);
    }
}
