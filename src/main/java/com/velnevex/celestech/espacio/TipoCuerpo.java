/*
 * Lists three kinds of minor body, each with a tier, a color int and a density, plus a lowercase
 * id that builds the translation key for its display name.
 */
package com.velnevex.celestech.espacio;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Clase de cuerpo menor, con su tier, su color y su densidad. */
public enum TipoCuerpo {
    ASTEROIDE_METALICO(2, -3617322, 5300),
    COMETA(3, -6297601, 600),
    ASTEROIDE_NUCLEO(4, -19876, 7800);

    private final int tier;
    private final int color;
    /** Densidad del cuerpo. */
    private final int densidad;

    TipoCuerpo(int tier, int color, int densidad) {
        this.tier = tier;
        this.color = color;
        this.densidad = densidad;
    }

    public int tier() { return tier; }

    public int color() { return color; }

    public int densidad() { return densidad; }

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * The key joins a fixed prefix with the lowercase constant name, so COMETA gives
     * cuerpo.celestech.cometa.
     */
    public Component nombre() { return Component.translatable("cuerpo.celestech." + id()); }
}
