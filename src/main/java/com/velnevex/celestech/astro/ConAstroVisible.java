/*
 * Contract for objects that draw a celestial type, giving its per-frame scale and optionally its
 * tint and speed.
 */
package com.velnevex.celestech.astro;

import org.jetbrains.annotations.Nullable;

public interface ConAstroVisible {
    /**
     * May return null, so callers must check it before drawing.
     */
    @Nullable TipoAstro astroDibujado();
    float escalaAstroDibujado(float partialTick);

    // Valores por defecto neutros: sin cambio visual
    default int tinteAstroDibujado(float partialTick) { return 0xFFFFFF; }
    default float velocidadAstroDibujado(float partialTick) { return 1.0F; }
}
