/*
 * Maps each star family to the sound for one stage of a generator's life: start, running loop,
 * shutdown, the agony before death, and death. Each method is a switch expression over
 * FamiliaAstro with no default branch, so every family constant must have a case, and adding a
 * family will not compile until all five methods cover it. They return the registry holders, not
 * resolved SoundEvent values.
 */
package com.velnevex.celestech.generador;

import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Tabla familia→sonido de cada transición de un generador (arranque, bucle,
 * apagado, agonía, muerte).
 */
public final class SonidosGenerador {

    /**
     * Holds only static lookups, so it is never instantiated.
     */
    private SonidosGenerador() {}

    /** Sonido de arranque. */
    public static DeferredHolder<SoundEvent, SoundEvent> arranque(FamiliaAstro f) {
        return switch (f) {
            case ENANAS -> ModSonidos.REACTOR_ARRANQUE;
            case GIGANTES -> ModSonidos.CRISOL_ARRANQUE;
            case NEUTRONES -> ModSonidos.ESTABILIZADOR_ARRANQUE;
            case AGUJEROS -> ModSonidos.PENROSE_ARRANQUE;
        };
    }

    /** Bucle: el ruido continuo mientras está en marcha. */
    public static DeferredHolder<SoundEvent, SoundEvent> bucle(FamiliaAstro f) {
        return switch (f) {
            case ENANAS -> ModSonidos.REACTOR_BUCLE;
            case GIGANTES -> ModSonidos.CRISOL_BUCLE;
            case NEUTRONES -> ModSonidos.ESTABILIZADOR_BUCLE;
            case AGUJEROS -> ModSonidos.PENROSE_BUCLE;
        };
    }

    /** Sonido de apagado. */
    public static DeferredHolder<SoundEvent, SoundEvent> apagado(FamiliaAstro f) {
        return switch (f) {
            case ENANAS -> ModSonidos.REACTOR_APAGADO;
            case GIGANTES -> ModSonidos.CRISOL_APAGADO;
            case NEUTRONES -> ModSonidos.ESTABILIZADOR_APAGADO;
            case AGUJEROS -> ModSonidos.PENROSE_APAGADO;
        };
    }

    /** Fulguración / erupción / estallido / cuásar apagado: la agonía previa. */
    public static DeferredHolder<SoundEvent, SoundEvent> agonia(FamiliaAstro f) {
        // The AGUJEROS agony is CUASAR_APAGADO rather than a PENROSE sound, so the prefixes here
        // differ from those of the other stages.
        return switch (f) {
            case ENANAS    -> ModSonidos.REACTOR_FULGURACION;
            case GIGANTES  -> ModSonidos.CRISOL_ERUPCION;
            case NEUTRONES -> ModSonidos.ESTABILIZADOR_ESTALLIDO;
            case AGUJEROS  -> ModSonidos.CUASAR_APAGADO;
        };
    }

    /** Muerte: el cataclismo. */
    public static DeferredHolder<SoundEvent, SoundEvent> muerte(FamiliaAstro f) {
        // There are only two death sounds: ENANAS and GIGANTES share SUPERNOVA_ESTALLIDO, and
        // NEUTRONES and AGUJEROS share COLAPSADOR_COLISION, whereas every other stage gives each
        // family its own sound.
        return switch (f) {
            case ENANAS, GIGANTES -> ModSonidos.SUPERNOVA_ESTALLIDO;
            case NEUTRONES, AGUJEROS -> ModSonidos.COLAPSADOR_COLISION;
        };
    }
}
