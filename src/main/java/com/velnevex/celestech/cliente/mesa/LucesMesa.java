package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.implantes.mesa.EstadoMesa;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.util.Curvas;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Luces de la Mesa: intensidad por hueso de brillo según el estado de la máquina. El rojo queda para la baliza,
 * que es aviso.
 */
public final class LucesMesa implements ProgramaLuces<MesaImplantesBE> {

    private static final float[] ROJO = {1.00f, 0.18f, 0.08f};

    /** hueso -> {lado (0=I,1=D), articulación (0 base,1 hombro,2 codo,3 muñeca)}. Se calcula una vez por hueso y
     *  se guarda para no partir el nombre en cada frame. */
    private static final Map<String, int[]> ARTICULACIONES = new HashMap<>();

    /** Articulación que mueve el hueso ({@code brazo_i_hombro} → {0,1}). */
    private static int[] articulacionDe(String hueso) {
        // Bone names follow brazo_<side>_<joint>; a name with fewer than three parts throws here.
        // Any side other than "d" maps to 0, and any joint not listed (muneca included) maps to 3.
        String[] p = hueso.split("_");
        int brazo = "d".equals(p[1]) ? 1 : 0;
        int art = switch (p[2]) {
            case "base" -> 0;
            case "hombro" -> 1;
            case "codo" -> 2;
            default -> 3;
        };
        return new int[]{brazo, art};
    }

    /** Envolvente de "máquina encendida" — la misma para CADA hueso de luz, para que suban y apaguen juntos.
     *  <ul>
     *    <li>ARRANCANDO: segundos en el estado, hasta 4.</li>
     *    <li>FUNCIONANDO: 4 (máquina encendida del todo).</li>
     *    <li>APAGANDO: baja de 4 a 0 en 3,6 s.</li>
     *    <li>REPOSO: 0.</li>
     *  </ul> */
    public static float encendido(MesaImplantesBE mesa, float t) {
        EstadoMesa e = mesa.estado();
        float s = mesa.segundosEnEstado(t);
        return switch (e) {
            case REPOSO -> 0f;
            case ARRANCANDO -> Math.min(4f, s);
            case FUNCIONANDO -> 4f;
            // Linear fade: at 1.8 s into APAGANDO this gives 4 - 1.8*4/3.6 = 2; from 3.6 s on it
            // stays at 0.
            case APAGANDO -> 4f - Math.min(3.6f, s) * 4f / 3.6f;
        };
    }

    @Override
    public float intensidad(String hueso, MesaImplantesBE mesa, float t) {
        // u runs 0..4, so each rampa(u, a, b) below picks a slice of that range; bones with later
        // slices light up later during start-up.
        float u = encendido(mesa, t);
        EstadoMesa e = mesa.estado();
        boolean marcha = e == EstadoMesa.FUNCIONANDO;

        return switch (hueso) {
            // While running, the pulse multiplies by 0.85..1 (if latido stays in 0..1), so the
            // light only dims and never goes past 1.
            case "filos_brillo" -> lerp(0.35f, 1f, suave(rampa(u, 0f, 1f))) * (marcha ? 0.85f + 0.15f * Curvas.latido(t, 4f) : 1f);
            case "foco_brillo" -> lerp(0.12f, 1f, suave(rampa(u, 1.0f, 3.0f))) * (marcha ? 0.93f + 0.07f * Curvas.latido(t, 3f) : 1f);
            case "base_brillo" -> lerp(0.45f + 0.30f * Curvas.latido(t, 4f), 1f, suave(rampa(u, 0f, 2f)));
            case "tier_brillo" -> lerp(0.7f, 1f, suave(rampa(u, 0f, 1f)));
            // Pantallas, monitor y puerto laten despacio mientras la mesa está en pausa.
            case "pantallas_brillo" -> lerp(0.5f, 1f, suave(rampa(u, 0f, 1.5f)))
                    * (mesa.pausa() == 1 ? 0.5f + 0.5f * Curvas.latido(t, 1.2f) : 1f);
            case "monitor_brillo" -> lerp(0.5f, 1f, suave(rampa(u, 1.5f, 3.0f)))
                    * (mesa.pausa() == 1 ? 0.5f + 0.5f * Curvas.latido(t, 1.2f) : 1f);
            case "puerto_brillo" -> mesa.pausa() == 1 ? 0.3f + 0.7f * Curvas.latido(t, 1.2f)
                    : lerp(0.5f, 1f, suave(rampa(u, 0f, 1f)));
            case "baliza_brillo" -> { // destello breve, aviso
                // The beacon flashes twice as often while the machine is in motion.
                float ciclo = e.enMarcha() ? 1.6f : 3.2f;
                float fase = Mth.positiveModulo(t, ciclo);
                // Decays from 1 at the start of each cycle; at 0.5 s it is already about
                // exp(-4.5), roughly 0.011.
                yield (float) Math.exp(-fase * 9.0f);
            }
            case "pozo_brillo" -> lerp(0.3f, 1f, suave(rampa(u, 0.5f, 2.0f))) * (marcha ? 0.8f + 0.2f * Curvas.latido(t, 2f) : 1f);
            case "plato_brillo" -> lerp(0.35f, 1f, suave(rampa(u, 0.5f, 2.0f))) * (marcha ? 0.75f + 0.25f * Curvas.latido(t, 1.5f) : 1f);
            default -> {
                // This check must come before the generic brazo_ branch, or lasers would be
                // handled as joint lights.
                if (hueso.startsWith("brazo_") && hueso.endsWith("laser_brillo")) {
                    // En marcha sube entre 0,3 y 1 s en el estado (apagado en pausa); al arrancar, al final de la rampa.
                    float laserOn = marcha ? suave(rampa(mesa.segundosEnEstado(t), 0.3f, 1.0f)) * (mesa.pausa() == 0 ? 1 : 0)
                            : suave(rampa(u, 3.6f, 4.0f)) * (e == EstadoMesa.ARRANCANDO ? 1 : 0);
                    yield laserOn;
                }
                // Luces de brazo: suben con la máquina y se avivan con la velocidad de la articulación que mueve el hueso.
                if (hueso.startsWith("brazo_")) {
                    float base = lerp(0.4f, 1f, suave(rampa(u, 2f, 4f)));
                    // Cached per bone name so the split only runs the first time that bone is
                    // seen.
                    int[] ba = ARTICULACIONES.computeIfAbsent(hueso, LucesMesa::articulacionDe);
                    int brazo = ba[0], art = ba[1];
                    float v = (float) Math.abs(VisualMesa.de(mesa).fisica.velocidad(brazo, art));
                    // base*0.7 tops out at 0.7, and speed adds up to 0.5 (at 45 or more); the min
                    // keeps the total at or below 1.
                    yield Math.min(1f, base * 0.7f + 0.5f * Mth.clamp(v / 45f, 0f, 1f));
                }
                yield 1f; // resto: constantes
            }
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "baliza_brillo" -> ROJO;
            default -> null; // el resto: sin halo
        };
    }

    private static float lerp(float a, float b, float k) {
        return a + (b - a) * k;
    }

    private static float rampa(float x, float a, float b) {
        // Requires a != b; a = b would divide by zero.
        return Mth.clamp((x - a) / (b - a), 0f, 1f);
    }

    /** Ease-in-out suave (smoothstep). */
    private static float suave(float k) {
        // Only valid for k in 0..1, which rampa guarantees.
        return k * k * (3 - 2 * k);
    }
}
