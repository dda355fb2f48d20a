package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Programa de luces del Astillero. Calcula la intensidad de cada hueso luminoso a partir del estado
 * visual del BE y del tiempo; el trabajo y la noche se suavizan para que las luces no salten.
 */
public final class LucesAstillero implements ProgramaLuces<AstilleroBE> {

    // Segundos para pasar por completo de apagado a encendido y de encendido a apagado.
    private static final float ENCENDER = 1.2f;
    private static final float APAGAR   = 2.5f;

    // Periodo del parpadeo de las balizas en reposo y con el astillero trabajando.
    private static final float PERIODO_REPOSO  = 2.8f;
    private static final float PERIODO_TRABAJO = 1.6f;

    /** Intensidad nocturna del proyector. */
    private static final float NOCTURNA = 0.35f;

    // Horas del día (módulo 24000) entre las que se considera de noche.
    private static final long ATARDECER = 13_000L;
    private static final long AMANECER  = 23_000L;

    /** Estado visual suavizado de una máquina. */
    private static final class Estado {
        float trabajo;   // 0 reposo · 1 trabajando
        float noche;     // 0 diurno · 1 nocturno
        float fase;      // ciclo 0..1 de las balizas
        float t = Float.NaN;
    }

    private final Map<AstilleroBE, Estado> estados = new MapaDeMaquinas<>();

    /** ¿Es de noche en la dimensión? Solo en dimensiones con cielo y sin hora fija. */
    private static boolean esDeNoche(Level level) {
        // Dimensions without sky light or with a fixed time never count as night, even when
        // getDayTime lands in the night range.
        if (level == null || !level.dimensionType().hasSkyLight() || level.dimensionType().hasFixedTime()) return false;
        long dia = level.getDayTime() % 24000L;
        return dia >= ATARDECER && dia < AMANECER;
    }

    /**
     * Pulso lento [0,1] que solo late de noche: cero de día y, de noche, una oscilación senoidal
     * común a todas las piezas que lo usan.
     */
    private float esDeNochePulso(AstilleroBE be, float t) {
        // Returns 0 during the day. At night it oscillates between 0 and noche, with a period of
        // about 7 s (2π/0.9).
        return estado(be, t).noche * (0.5f + 0.5f * Mth.sin(t * 0.9f));
    }

    /** Acerca {@code actual} hacia {@code objetivo} según los tiempos de subida/bajada. */
    private static float acercar(float actual, float objetivo, float dt) {
        // Full transition from 0 to 1 takes ENCENDER seconds and from 1 to 0 takes APAGAR seconds;
        // for example, dt = 0.6 moves trabajo from 0 up to 0.5, or from 1 down to 0.76. The
        // min/max clamp keeps the step from overshooting the target.
        float paso = dt / (objetivo > actual ? ENCENDER : APAGAR);
        return objetivo > actual ? Math.min(objetivo, actual + paso) : Math.max(objetivo, actual - paso);
    }

    /**
     * Estado vigente de la máquina, avanzado hasta {@code t}. Si es la primera vez, el tiempo
     * retrocede o ha pasado más de un segundo, salta directamente a los objetivos.
     */
    private Estado estado(AstilleroBE be, float t) {
        Estado est = estados.computeIfAbsent(be, k -> new Estado());
        float objetivoTrabajo = be.trabajando() ? 1f : 0f;
        float objetivoNoche   = esDeNoche(be.getLevel()) ? 1f : 0f;
        // A NaN t means the state was just created. A backwards jump or a gap over one second
        // would otherwise produce a huge dt or a slow, stale fade, so the state snaps to the
        // targets. Fase keeps its value in that case.
        if (Float.isNaN(est.t) || t < est.t || t - est.t > 1f) {
            est.trabajo = objetivoTrabajo;
            est.noche   = objetivoNoche;
        } else if (t != est.t) {
            float dt = t - est.t;
            est.trabajo = acercar(est.trabajo, objetivoTrabajo, dt);
            est.noche   = acercar(est.noche,   objetivoNoche,   dt);
            // Fase is advanced modulo 1 so it stays in [0,1); the period depends on the current
            // working flag, not the smoothed value.
            est.fase = (est.fase + dt / (be.trabajando() ? PERIODO_TRABAJO : PERIODO_REPOSO)) % 1f;
        }
        est.t = t;
        return est;
    }

    @Override
    public float intensidad(String hueso, AstilleroBE be, float t) {
        switch (hueso) {
            case "filos_brillo" -> {
                return 0.55f;
            }
            case "monitor_brillo" -> {
                return 0.85f;
            }
            case "monitor_pantalla_brillo", "pantalla_contenedor_brillo", "pantalla_cola_brillo",
                    "pantalla_energia_brillo", "proyector_brillo" -> {
                return 1f;
            }
            case "anexo_luces_brillo" -> {
                return 0.8f + 0.2f * esDeNochePulso(be, t);
            }
            case "testigo_contenedor_brillo" -> {
                // A full container pulses between 0.35 and 1 using sin², which is never negative,
                // so the light never drops below 0.35.
                if (be.contenedorLleno()) return 0.35f + 0.65f * Mth.sin(t * 3.4f) * Mth.sin(t * 3.4f);
                return Math.max(0.55f, be.visual.testigo);
            }
            case "foso_brillo" -> {
                float e = be.visual.escotilla;
                return 0.18f + 0.82f * e * (0.88f + 0.12f * Mth.sin(t * 5f));
            }
            case "hoja_1_brillo", "hoja_2_brillo" -> {
                return 0.3f + 0.7f * be.visual.escotilla;
            }
            case "hangar_brillo" -> {
                return 0.7f + 0.3f * estado(be, t).noche;
            }
            case "baliza_hangar_brillo" -> {
                // Casi apagada con la persiana cerrada; parpadea en cuanto se abre.
                float abierta = be.visual.persiana;
                // Below 0.01 the shutter counts as closed, which avoids flicker while it is almost
                // shut.
                if (abierta <= 0.01f) return 0.06f;
                float s = Mth.sin(t * 7f);
                return 0.15f + 0.85f * s * s;
            }
            case "mesa_brillo" -> {
                return 0.55f;
            }
            case "carro_piezas_brillo" -> {
                // Parpadea solo mientras el carro se mueve.
                if (Math.abs(be.visual.carroVel) < 0.5f) return 0.12f;
                float s = Mth.sin(t * 9f);
                return 0.2f + 0.8f * s * s;
            }
            case "balizas_brillo" -> {
                // fase in [0,1) maps to half a sine wave; raising it to the fourth power gives a
                // short flash near fase 0.5 and stays near 0.08 the rest of the cycle.
                float s = Mth.sin(estado(be, t).fase * (float) Math.PI);
                return 0.08f + 0.92f * s * s * s * s;
            }
            // Ranuras de entrega: encendida si está ocupada; la primera libre tras las ocupadas
            // pulsa mientras se entrega; las demás quedan tenues.
            default -> {
                if (hueso.startsWith("ranura_") && hueso.length() > 7) {
                    // Only the first digit is read. "ranura_1".."ranura_8" map to n 0..7, and any
                    // other character falls outside the range and drops through to the later
                    // checks.
                    int n = hueso.charAt(7) - '1';
                    if (n >= 0 && n < 8) {
                        // Delivery slots live at inventory indices 12..19.
                        boolean cargada = !be.inventario().getStackInSlot(12 + n).isEmpty();
                        if (cargada) return 1f;
                        boolean siguiente = true;
                        // A slot only pulses if every slot before it is occupied, meaning it is
                        // the next one to fill.
                        for (int i = 0; i < n; i++) if (be.inventario().getStackInSlot(12 + i).isEmpty()) siguiente = false;
                        return siguiente && be.entregando() ? 0.25f + 0.75f * Mth.sin(t * 6f) * Mth.sin(t * 6f) : 0.1f;
                    }
                }
                // Sondas "sonda_1".."sonda_4": cada una sigue su valor visual.
                if (hueso.startsWith("sonda_") && hueso.length() > 6) {
                    // Same single-digit scheme for sondas: n 0..3. Any other digit returns 0
                    // instead of indexing out of range.
                    int n = hueso.charAt(6) - '1';
                    return n >= 0 && n < 4 ? 0.08f + 0.92f * be.visual.sonda[n] : 0f;
                }
                // Every unmatched bone, proyectores included, follows the smoothed working state.
                Estado est = estado(be, t);
                // Proyectores: plenos trabajando y, de noche, un brillo tenue mínimo.
                if (hueso.startsWith("proyector_")) return Math.max(est.trabajo, NOCTURNA * est.noche);
                return est.trabajo;
            }
        }
    }
}
