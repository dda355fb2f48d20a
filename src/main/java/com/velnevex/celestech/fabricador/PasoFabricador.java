package com.velnevex.celestech.fabricador;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Los pasos del fabricador, cada uno con su duración en ticks.
 */
public enum PasoFabricador {
    /**
     * Ticks at 20 per second: COGER lasts 136 ticks, 6.8 s.
     */
    PREPARAR(40, false),
    COGER(136, false),
    SOLDAR(56, true),
    ENSAMBLAR(48, true),
    CALIBRAR(84, true),
    CARGAR(68, true),
    ENTREGAR(80, false),
    UNIR(76, false);

    /**
     * Serialised by lowercase name, so renaming a constant breaks saved recipes; reordering breaks
     * only the network form.
     */
    public static final Codec<PasoFabricador> CODEC =
            Codec.STRING.xmap(PasoFabricador::deNombre, PasoFabricador::nombre);

    private final int ticks;
    private final boolean deReceta;

    PasoFabricador(int ticks, boolean deReceta) {
        this.ticks = ticks;
        this.deReceta = deReceta;
    }

    public int ticks() {
        return ticks;
    }

    public float segundos() {
        return ticks / 20f;
    }

    /** Los pasos "de receta" son los propios de la receta, no de la secuencia fija. */
    public boolean deReceta() {
        return deReceta;
    }

    public String nombre() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component texto() {
        return Component.translatable("fabricador.celestech.paso." + nombre());
    }

    /** Nombres desconocidos se leen como SOLDAR. */
    public static PasoFabricador deNombre(String nombre) {
        try {
            return valueOf(nombre.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return SOLDAR;
        }
    }

    /**
     * floorMod wraps any ordinal, negatives included, into range: with 8 steps, -1 gives UNIR and
     * 9 gives COGER.
     */
    public static PasoFabricador de(int ordinal) {
        return values()[Math.floorMod(ordinal, values().length)];
    }
}
