package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;
import com.velnevex.celestech.supernova.GiroCamara;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces de la cámara de supernova: intensidad de cada hueso emisivo según el estado de la
 * cámara, y color del halo de los huesos que lo tienen.
 */
public final class LucesCamara implements ProgramaLuces<CamaraSupernovaBE> {

    // Tonos base de los halos.
    private static final float[] NARANJA = {1.0f, 0.50f, 0.12f};
    /**
     * Halo arrays are shared and returned as they are; a caller that changes one changes it for
     * every bone.
     */
    private static final float[] ROJO = {1.0f, 0.18f, 0.08f};
    private static final float[] BLANCO = {0.95f, 0.97f, 1.0f};

    @Override
    public float intensidad(String hueso, CamaraSupernovaBE be, float t) {
        EstadoCamara estado = be.estado();
        double fase = be.segundosFase(0f);
        float s = (float) fase;
        // Outside CARGANDO the lighting counts as fully on.
        float encendido = estado == EstadoCamara.CARGANDO ? GiroCamara.encendidoCarga(fase) : 1f;

        // Bobinas "bobina_N": cada banco con su propia intensidad.
        if (hueso.startsWith("bobina_")) return intBobina(hueso.charAt(7) - '0', be, estado, t, encendido);

        // Nivel general según la fase.
        float base = switch (estado) {
            case INACTIVA -> 0f;
            case CARGANDO -> 0.25f * encendido;
            case SELLANDO -> 0.25f + 0.75f * Curvas.suave(s / 3.2f);
            // Exhaustive switch over EstadoCamara: a new state will not compile until it is given
            // a base level.
            case COLAPSO, ESTALLIDO -> 1f;           // máximo
            case ABRIENDO -> 1f - Curvas.suave(s / 3.2f); // se va apagando
        };
        float pulso = ritmo(estado, fase);
        boolean flash = estado == EstadoCamara.ESTALLIDO && s < 0.8f;

        return switch (hueso) {
            // -1 is returned outside the first 0.5 s of ESTALLIDO, as opposed to 1 for unknown
            // bones.
            case "destello_brillo" -> estado == EstadoCamara.ESTALLIDO && s < 0.5f ? 1f : -1f;
            case "anillo_a_brillo", "anillo_b_brillo" -> (flash ? 1.5f : (0.3f + 0.7f * base) * pulso);
            case "emisores_brillo" -> flash ? 1.5f : estado == EstadoCamara.COLAPSO ? pulso : 0.2f + 0.6f * base;
            case "vasija_brillo" -> (flash ? 1.5f : 0.45f + 0.55f * base * pulso);
            case "escape_brillo" -> esc(estado, s);
            case "filos_brillo" -> 0.75f + 0.25f * base;
            case "rejillas_brillo" -> 0.15f + 0.85f * base;
            case "pantallas_brillo", "monitor_brillo" -> 0.8f + 0.2f * base;
            case "luces_rojas_brillo" -> intRojaBlink(estado, t);
            case "baliza_brillo" -> destello(t, base);
            default -> 1f;
        };
    }

    /** Pulso del plasma contenido en SELLANDO y COLAPSO (1 en el resto): la profundidad del pulso sigue a la
     *  compresión de {@link GiroCamara}. */
    private static float ritmo(EstadoCamara estado, double s) {
        if (estado != EstadoCamara.SELLANDO && estado != EstadoCamara.COLAPSO) return 1f;
        float c = GiroCamara.compresion(estado, s);
        // In SELLANDO c is divided by 0.08 and in COLAPSO it is rescaled from 0.08-1.0, so the
        // pulse depth carries on continuously at 0.3 across the change of phase.
        float f = estado == EstadoCamara.SELLANDO
                ? 0.3f * c / 0.08f
                : 0.3f + 0.7f * (c - 0.08f) / 0.92f;
        // With f=1 and the heartbeat at 0 the light drops to 0.75; a heartbeat of 1 leaves it at
        // 1.
        return 1f - 0.5f * f * (1f - GiroCamara.latido(estado, s)) / 2f;
    }

    /** Baliza: destello que decae, con período de 1,2 s a nivel alto y 3 s a nivel bajo. */
    private static float destello(float t, float base) {
        float dur = base > 0.5f ? 1.2f : 3f;
        // Java's % keeps the sign of t, so the extra wrap keeps tt in [0,dur).
        float tt = (t % dur + dur) % dur;            // fase positiva aunque el reloj sea negativo
        return 0.15f + 0.85f * (float) Math.exp(-tt * 9f);
    }

    private static float intRojaBlink(EstadoCamara estado, float t) {
        if (!estado.sellada()) return 0.25f;
        // Three flashes per second, each lit for half of its period.
        return Mth.positiveModulo(t * 3f, 1f) < 0.5f ? 1f : 0.15f;    // parpadeo de alarma
    }

    private static float esc(EstadoCamara estado, float s) {
        return switch (estado) {
            case COLAPSO -> 0.15f + 0.3f * Math.min(1f, s / 10f);
            case ESTALLIDO -> 1.5f;
            case ABRIENDO -> Math.max(0.15f, 1.2f - s / 3.2f);
            default -> 0.15f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "luces_rojas_brillo", "escape_brillo", "rejillas_brillo" -> ROJO;
            case "emisores_brillo", "anillo_a_brillo", "anillo_b_brillo" -> NARANJA;
            case "baliza_brillo" -> BLANCO;
            default -> null;
        };
    }

    /** Intensidad de un banco de bobinas: en CARGANDO se encienden uno tras otro según la carga acumulada,
     *  y el banco que se está llenando parpadea. */
    private static float intBobina(int rail, CamaraSupernovaBE be, EstadoCamara estado, float t, float encendido) {
        float bobina = 0.12f;
        switch (estado) {
            case CARGANDO -> {
                TipoAstro ms = be.estrellaMostrada();
                // paso runs 0 to 4 across the four banks. With no star shown it stays 0 and every
                // bank sits at its idle level.
                float paso = ms == null ? 0f : (float) be.carga() / (float) CamaraSupernovaBE.energiaNecesaria(ms) * 4f;
                // Bank n fills while paso goes from n-1 to n; at paso 2.5 bank 3 is half full and
                // banks 1 and 2 are full.
                float x = Mth.clamp(paso - (rail - 1), 0f, 1f);
                float factor = 0.3f + 0.7f * encendido;
                float tic = x <= 0f ? 0.12f : (x < 1f ? 0.35f + 0.45f * x * (0.7f + 0.3f * (float) Math.sin(2.0 * Math.PI * (t * 2.228 % 1.0))) : 1f);
                bobina = tic * factor;
            }
            case INACTIVA -> bobina = 0.12f;
            case SELLANDO, COLAPSO -> bobina = 1f;
            case ESTALLIDO -> bobina = 0.6f;
            case ABRIENDO -> bobina = 0.2f;
        }
        return bobina;
    }
}
