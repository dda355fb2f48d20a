/*
 * Fixed catalogue of deep-sky objects, each with equatorial coordinates in degrees, a flow amount
 * and a color. Its Tipo decides which fluid it distills. direccion passes the coordinates to
 * Cielo.direccion to place the object at a given time of day. nebulosaMasAlta compares those
 * directions by Cielo.altura. porIndice turns a declaration-order index back into a constant.
 */
package com.velnevex.celestech.cielo;

import com.velnevex.celestech.registro.ModFluidos;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Los objetos del cielo profundo: nebulosas, remanentes y cúmulos.
 *
 * <p>Cada uno tiene su lugar en el firmamento, su caudal (cuánto gas destila) y su color.
 */
public enum ObjetoProfundo {

    /**
     * Arguments in order: type, right ascension, declination, flow (caudal) and color.
     */
    ORION(Tipo.EMISION, 84.0F, -5.0F, 12, 0xFF7AB0),
    LAGUNA(Tipo.EMISION, 271.0F, -24.0F, 10, 0xFF6A8E),
    AGUILA(Tipo.EMISION, 275.0F, -14.0F, 10, 0xFF8A70),
    ROSETA(Tipo.EMISION, 98.0F, 5.0F, 9, 0xFF5E7E),
    CARINA(Tipo.EMISION, 161.0F, -48.0F, 14, 0xFF9A6A),
    ANILLO(Tipo.PLANETARIA, 283.0F, 33.0F, 6, 0x5FE6D6),
    HELICE(Tipo.PLANETARIA, 337.0F, -21.0F, 6, 0x6FD8FF),
    CANGREJO(Tipo.REMANENTE, 84.0F, 22.0F, 4, 0xFF9A5A),
    VELO(Tipo.REMANENTE, 312.0F, 31.0F, 4, 0x9AB8FF),
    PLEYADES(Tipo.CUMULO, 57.0F, 24.0F, 3, 0x9FC4FF);

    public enum Tipo {
        EMISION(ModFluidos.GAS_NEBULOSA.fuente()),
        PLANETARIA(ModFluidos.GAS_NEBULOSA.fuente()),
        REMANENTE(ModFluidos.GAS_ENRIQUECIDO.fuente()),
        CUMULO(ModFluidos.GAS_NEBULOSA.fuente());

        /**
         * ModFluidos supplies a Supplier here, and the fluid is only fetched from it when gas() is
         * called.
         */
        private final Supplier<? extends Fluid> gas;

        Tipo(Supplier<? extends Fluid> gas) {
            this.gas = gas;
        }

        /** Qué gas destila cada tipo de objeto. */
        public Fluid gas() {
            return gas.get();
        }

        public Component nombre() {
            // The key comes from the lowercased constant name, so EMISION gives
            // cielo.celestech.profundo.tipo.emision.
            return Component.translatable("cielo.celestech.profundo.tipo."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    private final Tipo tipo;
    private final float ascension;
    private final float declinacion;
    /** Cuánto gas destila. */
    private final int caudal;
    private final int color;

    ObjetoProfundo(Tipo tipo, float ascension, float declinacion, int caudal, int color) {
        this.tipo = tipo;
        this.ascension = ascension;
        this.declinacion = declinacion;
        this.caudal = caudal;
        this.color = color;
    }

    public Tipo tipo() {
        return tipo;
    }

    public float ascension() {
        return ascension;
    }

    public float declinacion() {
        return declinacion;
    }

    public int caudal() {
        return caudal;
    }

    public int color() {
        return color;
    }

    /** Qué gas destila. */
    public Fluid gas() {
        return tipo.gas();
    }

    public Component nombre() {
        // For example, ORION gives the key cielo.celestech.profundo.orion.
        return Component.translatable("cielo.celestech.profundo." + name().toLowerCase(Locale.ROOT));
    }

    /** Dónde está en el firmamento, a esa hora del día. */
    public Vec3 direccion(float horaDelDia) {
        return Cielo.direccion(horaDelDia, ascension, declinacion);
    }

    /**
     * El objeto más alto del cielo a esa hora, sin contar los remanentes.
     */
    public static ObjetoProfundo nebulosaMasAlta(float horaDelDia) {
        ObjetoProfundo mejor = null;
        for (ObjetoProfundo o : values()) {
            // Objects of type REMANENTE are never returned. Since other types exist, the result is
            // always one of the remaining constants.
            if (o.tipo == Tipo.REMANENTE) {
                continue;
            }
            // The comparison is strict, so on a tie the constant declared earlier stays chosen.
            // mejor's altitude is recomputed on each pass.
            if (mejor == null || Cielo.altura(o.direccion(horaDelDia)) > Cielo.altura(mejor.direccion(horaDelDia))) {
                mejor = o;
            }
        }
        return mejor;
    }

    @Nullable
    public static ObjetoProfundo porIndice(int i) {
        // The index follows declaration order: 0 gives ORION, 9 gives PLEYADES, and 10 or any
        // negative number gives null.
        return i >= 0 && i < values().length ? values()[i] : null;
    }
}
