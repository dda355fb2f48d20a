package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de las luces de las 4 máquinas de procesado.
 *
 * <p>Cada hueso de luz brilla a su ritmo según el estado y el proceso de la máquina,
 * de modo que el estado se lee sin abrir la GUI.
 */
public final class LucesProcesado implements ProgramaLuces<ProcesadoBE> {

    // Colores de halo.
    private static final float[] NARANJA = {1.0f, 0.55f, 0.15f};
    private static final float[] BLANCO = {0.85f, 0.92f, 1.0f};
    private static final float[] ROJO = {1.0f, 0.2f, 0.1f};

    /**
     * Segundos que esta máquina lleva en su estado actual, a partir de
     * {@code desdeEstadoCliente}; 0 si aún no se conoce.
     */
    private static float enEstado(ProcesadoBE maquina, float tiempo) {
        // Long.MIN_VALUE marks an unknown entry tick and gives 0. Ticks are divided by 20 to get
        // seconds, and negative gaps are clamped to 0.
        return maquina.desdeEstadoCliente == Long.MIN_VALUE ? 0f
                : Math.max(0f, tiempo - maquina.desdeEstadoCliente / 20f);
    }

    /**
     * Nivel [0..1] al que brillan las luces "base" según el ESTADO, no el proceso:
     * sube durante el arranque y baja durante el apagado.
     */
    static float nivel(ProcesadoBE maquina, float tiempo) {
        float e = enEstado(maquina, tiempo);
        return switch (maquina.estado()) {
            case REPOSO -> 0f;
            // The ramp runs over ticksArranque ticks. For example, with 40 ticks, 1 s in gives
            // 20/40 = 0.5.
            case ARRANQUE -> Mth.clamp(e * 20f / maquina.tipo().ticksArranque(), 0f, 1f);
            case FUNCIONANDO -> 1f;
            // This mirrors the start-up ramp, falling from 1 to 0 over ticksApagado ticks.
            case APAGADO -> 1f - Mth.clamp(e * 20f / maquina.tipo().ticksApagado(), 0f, 1f);
        };
    }

    /**
     * Fase [0..2) del ciclo de 2 s. Solo corre en FUNCIONANDO.
     */
    static float fase(ProcesadoBE maquina, float tiempo) {
        // Outside FUNCIONANDO the phase stays at 0, so the pulse window 1.6–1.85 can never be
        // reached.
        return maquina.estado() == EstadoProcesado.FUNCIONANDO
                ? Mth.positiveModulo(enEstado(maquina, tiempo), 2f) : 0f;
    }

    /**
     * Pulso breve [1.6..1.85) cada 2 s: el evento del ciclo (en el triturador, la
     * descarga). Si la máquina no avanza, no hay pulsos.
     */
    static boolean pulso(ProcesadoBE maquina, float tiempo) {
        float fase = fase(maquina, tiempo);
        // The pulse lasts 0.25 s of each 2 s cycle, and only while the machine is advancing.
        return maquina.avanzando() && maquina.estado() == EstadoProcesado.FUNCIONANDO
                && fase >= 1.6f && fase < 1.85f;
    }

    @Override
    public float intensidad(String hueso, ProcesadoBE maquina, float tiempo) {
        float nivel = nivel(maquina, tiempo);
        return switch (hueso) {
            // The edges never go below 0.55, so the machine outline stays visible when idle.
            case "filos_brillo", "filos_cupula_brillo", "filos_tolva_brillo" ->
                0.55f + 0.45f * nivel;
            // Luces de estado: brillo según batería.
            case "luces_brillo" -> {
                int max = maquina.energia().getMaxEnergyStored();
                // A max of 0 or less reads as an empty battery, which avoids dividing by zero. The
                // floor is 0.3, and a full battery gives 1.0.
                yield 0.3f + 0.7f * (max <= 0 ? 0f : (float) maquina.energia().getEnergyStored() / max);
            }
            // Tier: siempre visible; al montar una mejora, "flash" de 1 s.
            default -> {
                if (hueso.startsWith("tier_")) {
                    // This counts seconds since the upgrade was fitted, or -1 if unknown, which
                    // keeps every flash window closed.
                    float montaje = maquina.mejoraDesdeCliente == Long.MIN_VALUE
                            ? -1f : tiempo - maquina.mejoraDesdeCliente / 20f;
                    // The flash starts 0.9 s after fitting at 0.8 and fades linearly to 0 at 1.9
                    // s.
                    float destello = montaje >= 0.9f && montaje < 1.9f
                            ? 0.8f * (1f - (montaje - 0.9f) / 1f) : 0f;
                    if (hueso.equals("tier_brillo")) {
                        // tier_brillo can reach 1.8 at the start of the flash.
                        yield 1f + destello;
                    } else if (montaje >= 0f && montaje < 0.9f
                            && hueso.startsWith("tier_" + maquina.nivel())) {
                        // Se apaga para hacer sitio: la mejora "entra" en la ranura.
                        yield 0.1f;
                    }
                    // Bones of other tiers, and this tier's bones once 0.9 s has passed, fall
                    // through to the base brightness plus the flash.
                    yield 0.55f + 0.45f * nivel + destello;
                }
                // Bones that are neither shared nor tier bones are handled by the machine type.
                yield switch (maquina.tipo()) {
                    case HORNO_ARCO -> horno(hueso, maquina, tiempo, nivel);
                    case TRITURADOR -> triturador(hueso, maquina, tiempo, nivel);
                    case COMPRESOR -> compresor(hueso, maquina, tiempo, nivel);
                    case ELECTROLIZADOR -> electrolizador(hueso, maquina, tiempo, nivel);
                };
            }
        };
    }

    /**
     * El arco arde en un estado activo mientras la máquina avanza o está en la pausa 4.
     */
    private static boolean arco(ProcesadoBE maquina) {
        // The arc also lights while advancing is stopped, as long as the pause is 4.
        return maquina.estado().activa()
                && (maquina.avanzando() || maquina.pausa() == 4);
    }

    private static float horno(String hueso, ProcesadoBE maquina, float tiempo, float nivel) {
        float e = enEstado(maquina, tiempo);
        // Proceso del horno sobre el estado: -1 apagado, >1 ráfaga al encender, arde a 0.85-1.
        boolean arco = arco(maquina);
        float estrella = switch (maquina.estado()) {
            case REPOSO -> -1f;
            // At start-up the plasma waits 2 s, then bursts up to 1.4 and settles to 1 over 0.6 s.
            case ARRANQUE -> e < 2f ? -1f : 1f + 0.4f * Math.max(0f, 1f - (e - 2f) / 0.6f);
            case FUNCIONANDO -> arco ? 0.85f + 0.15f * Mth.sin(tiempo * 5f) : -1f;
            // At shutdown it holds 1.3 for 0.25 s, fades to 0 by 0.8 s, then goes off at -1.
            case APAGADO -> e < 0.25f ? 1.3f
                    : e < 0.8f ? 1f - (e - 0.25f) / 0.55f : -1f;
        };
        if (hueso.startsWith("punta_")) {
            // The digit after "punta_" offsets each tip's flicker by 2.1 rad.
            int i = hueso.charAt(6) - '0';
            return maquina.estado() == EstadoProcesado.ARRANQUE
                    ? (e < 1.8f ? 0f : 1.2f - 0.2f * Math.min(1f, (e - 1.8f) / 0.4f))
                    : (arco ? 0.8f + 0.2f * Mth.sin(tiempo * 7f + i * 2.1f) : 0f);
        }
        // Servos: laten con el nivel.
        if (hueso.startsWith("servo_")) {
            // The character after "servo_" shifts each servo's beat in time.
            return 0.3f + 0.7f * nivel
                    * (0.8f + 0.2f * Curvas.latido(tiempo + hueso.charAt(6), 1.2f));
        }
        return switch (hueso) {
            case "plasma_brillo" -> estrella;
            // The corona stays off wherever the plasma is off.
            case "corona_brillo" -> estrella < 0f ? -1f : estrella * 0.8f;
            case "arco_brillo" -> arco && maquina.estado() == EstadoProcesado.FUNCIONANDO
                    ? 0.75f + 0.25f * Mth.sin(tiempo * 11f) : -1f;
            // Los aros siguen el nivel.
            case "aro_bajo_brillo", "aro_alto_brillo" -> 0.15f + 0.85f * nivel;
            // El baño brilla según el calor.
            case "bano_brillo" -> 0.2f + 0.8f * maquina.calor();
            case "colada_brillo" -> maquina.avanzando()
                    && maquina.estado() == EstadoProcesado.FUNCIONANDO ? 1f : -1f;
            case "lingote_brillo" -> 0.15f + 0.75f * maquina.calor();
            default -> 1f;
        };
    }

    private static float triturador(String hueso, ProcesadoBE maquina, float tiempo, float nivel) {
        boolean trabaja = maquina.avanzando()
                && maquina.estado() == EstadoProcesado.FUNCIONANDO;
        float fase = fase(maquina, tiempo);
        if (hueso.startsWith("carga_")) {
            int seg = hueso.charAt(8) - '0';
            // While working, the load fills over 0 to 1.6 s and empties during the discharge. At
            // rest it shows only a quarter times the level.
            float carga = trabaja ? (fase < 1.6f ? fase / 1.6f : 0f) : 0.25f * nivel;
            // Each of the 4 segments lights fully once the load passes its top edge and dims while
            // partly reached. For example, a load of 0.6 gives segments 0 and 1 on, 2 at 0.4, and
            // 3 at 0.05.
            return carga >= (seg + 1) / 4f ? 1f : (carga > seg / 4f ? 0.4f : 0.05f);
        }
        return switch (hueso) {
            case "descarga_brillo" -> pulso(maquina, tiempo)
                    ? 1.5f - (fase - 1.6f) * 2f : -1f;
            case "laser_brillo" -> nivel > 0.6f ? 1f : -1f;
            case "escaner_e_brillo", "escaner_o_brillo" -> 0.2f + 0.8f * nivel;
            case "burbujas_brillo" -> maquina.estado().activa() ? 0.75f : -1f;
            case "espiral_brillo" -> 0.15f + 0.85f * nivel;
            default -> 1f;
        };
    }

    private static float compresor(String hueso, ProcesadoBE maquina, float tiempo, float nivel) {
        boolean trabaja = maquina.avanzando()
                && maquina.estado() == EstadoProcesado.FUNCIONANDO;
        return switch (hueso) {
            // Bobinas: suben con el nivel y oscilan.
            case "bobinas_brillo" -> 0.1f + 0.9f * nivel
                    * (0.85f + 0.15f * Mth.sin(tiempo * 6f));
            // El tocho brilla mientras trabaja.
            case "tocho_brillo" -> trabaja ? 1f : -1f;
            // Entrada: siempre apagada.
            case "entrada_brillo" -> -1f;
            case "chapa_brillo" -> trabaja ? 0.95f : 0f;
            case "cojinetes_brillo", "cojinetes_cabeza_brillo" -> 0.1f + 0.9f * nivel;
            case "laser_brillo" -> nivel > 0.6f ? 1f : -1f;
            case "agua_brillo" -> trabaja ? 0.8f : -1f;
            case "servo_n_brillo", "servo_s_brillo" -> 0.3f + 0.7f * nivel
                    * Curvas.latido(tiempo + hueso.charAt(6), 1.4f);
            default -> 1f;
        };
    }

    private static float electrolizador(String hueso, ProcesadoBE maquina, float tiempo,
                                        float nivel) {
        // Trabaja si avanza en cualquier estado activo.
        boolean trabaja = maquina.avanzando() && maquina.estado().activa();
        if (hueso.startsWith("presion_")) {
            // Character 8 picks the tank, 'h' for hydrogen and anything else for oxygen. Capacity
            // is taken as 8000.
            float lleno = (hueso.charAt(8) == 'h' ? maquina.hidrogeno() : maquina.oxigeno())
                    .getFluidAmount() / 8000f;
            int seg = hueso.charAt(10) - '0';
            // There are five segments, each lit once the tank is past its midpoint. For example,
            // segment 2 needs at least 50%.
            return lleno >= (seg + 0.5f) / 5f ? 1f : 0.05f;
        }
        if (hueso.startsWith("valvula_")) {
            float lleno = (hueso.charAt(8) == 'h' ? maquina.hidrogeno() : maquina.oxigeno())
                    .getFluidAmount() / 8000f;
            // Llena: la válvula DESCARGA = destello cada segundo.
            return lleno > 0.9f
                    ? 0.2f + 0.8f * (float) Math.exp(-Mth.positiveModulo(tiempo, 1f) * 5f)
                    : 0.25f + 0.35f * nivel;
        }
        return switch (hueso) {
            case "membranas_brillo" -> 0.1f + 0.9f * nivel
                    * (0.85f + 0.15f * Mth.sin(tiempo * 3f));
            case "flujo_brillo" -> trabaja ? 1f : -1f;
            case "burbujas_h_brillo", "burbujas_o_brillo" -> trabaja ? 0.85f : -1f;
            default -> 1f;
        };
    }

    /** Tinte del horno: el baño y el lingote cambian de color con el calor. */
    int tinte(String hueso, ProcesadoBE maquina) {
        if (maquina.tipo() != TipoProcesado.HORNO_ARCO
                || !hueso.equals("bano_brillo") && !hueso.equals("lingote_brillo")) {
            // Only the bath and ingot of the arc furnace are tinted, and everything else stays
            // white.
            return 0xFFFFFF;
        }
        float c = maquina.calor();
        int r = 255;
        // Heat 0 gives a dark orange of about (255, 90, 60), and heat 1 gives a near white of
        // (255, 255, 235).
        int g = Math.round(Mth.lerp(c, 90f, 255f));
        int b = Math.round(Mth.lerp(c, 60f, 235f));
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // Prefix checks run before the switch so that every numbered bone of a group gets the same
        // halo.
        if (hueso.startsWith("punta_")) return BLANCO;
        if (hueso.startsWith("servo_")) return NARANJA;
        if (hueso.startsWith("valvula_")) return ROJO;
        return switch (hueso) {
            case "plasma_brillo" -> NARANJA;
            case "descarga_brillo" -> BLANCO;
            case "escaner_e_brillo", "escaner_o_brillo" -> ROJO;
            default -> null;
        };
    }
}
