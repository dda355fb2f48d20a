package com.velnevex.celestech.cliente.termoelectrico;

import com.velnevex.celestech.cliente.comun.MontajeTier;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces del generador termoeléctrico. Las luces de calor siguen el nivel
 * del proceso (rampa de arranque y apagado), los indicadores reflejan combustible,
 * hidrógeno y energía almacenada, y los pilotos rojos y la baliza laten.
 */
public final class LucesGeneradorTermo implements ProgramaLuces<GeneradorTermoBE> {

    private static final float[] NARANJA = {1.0f, 0.55f, 0.15f};
    private static final float[] ROJO = {1.0f, 0.2f, 0.1f};
    private static final float[] AZUL = {0.55f, 0.8f, 1.0f};

    /** Nivel (0..1) del proceso, con la rampa de arranque (50 ticks) y de apagado (60 ticks). */
    public static float nivel(GeneradorTermoBE g, float tiempo) {
        // Long.MIN_VALUE means the client has not yet seen a state change, so the ramp counts from
        // 0. A negative elapsed time is clamped to 0.
        float seg = g.desdeEstadoCliente == Long.MIN_VALUE ? 0f
                : Math.max(0f, tiempo - g.desdeEstadoCliente / 20f);
        return switch (g.estado()) {
            case REPOSO -> 0f;
            case FUNCIONANDO -> 1f;
            // Start-up ramp: at 1 s (20 ticks) the level is 20/50 = 0.4, and it is full at 2.5 s.
            case ARRANQUE -> Mth.clamp(seg * 20f / 50f, 0f, 1f);
            // Shutdown ramp: at 1.5 s the level is 1 - 30/60 = 0.5, and it reaches 0 at 3 s.
            case APAGADO -> 1f - Mth.clamp(seg * 20f / 60f, 0f, 1f);
        };
    }

    /** Temperatura 0..1: plena con hidrógeno, al 72 % con el resto de combustibles. */
    public static float temperatura(GeneradorTermoBE g, float tiempo) {
        return nivel(g, tiempo) * (g.fuente() == 2 ? 1.0f : 0.72f);
    }

    /** Latido 0..1 (golpe rápido + caída) a una frecuencia. */
    private static float latido(float tiempo, float hz) {
        float t = tiempo * hz;
        float f = t - Mth.floor(t);
        // Rises linearly over the first 15 % of each cycle, then decays exponentially. At f = 0.65
        // it is e^-2 ≈ 0.14.
        return f < 0.15f ? f / 0.15f : (float) Math.exp(-(f - 0.15f) * 4.0f);
    }

    @Override
    public float intensidad(String hueso, GeneradorTermoBE g, float tiempo) {
        float api = MontajeTier.luz(hueso,
                g.tierMaquina(), tiempo, nivel(g, tiempo));
        // The tier assembly overrides these bones. NaN means the tier has nothing to say, so the
        // program's own lights apply.
        if (!Float.isNaN(api)) return api;
        float n = nivel(g, tiempo);
        float calor = temperatura(g, tiempo);
        // Respiración lenta con dos senos.
        float r = 0.86f + 0.08f * Mth.sin(tiempo * 1.7f)
                + 0.06f * Mth.sin(tiempo * 2.9f + 1.0f);
        if (hueso.startsWith("temp_")) {
            // Termómetro de seis luces: el dígito antes de "_brillo" es el índice de la luz.
            int k = hueso.charAt(hueso.length() - 8) - '0';
            // With coal the heat is at most 0.72, so round(4.32) = 4 and only lights 0 to 3 turn
            // on. Hydrogen lights all six.
            return k < Math.round(calor * 6) ? 0.9f : 0.08f;
        }
        return switch (hueso) {
            case "filos_brillo" -> 0.35f + 0.65f * n;
            case "brasas_brillo" -> calor > 0.02f ? calor * r : 0.05f;
            // Returns -1 when neither burning nor ramping above 0.05.
            case "llamas_brillo" -> (!g.ardiendo() && !(n > 0.05f)) ? -1f
                    : n * (0.8f + 0.2f * Mth.sin(tiempo * 3.1f));
            case "pila_brillo" -> calor * (0.85f + 0.15f * Mth.sin(tiempo * 1.3f));
            case "calor_brillo" -> 0.1f + 0.8f * calor;
            case "escape_brillo" -> 0.08f + 0.7f * n;
            case "buje_brillo" -> 0.2f + 0.8f * n;
            case "gas_brillo" -> g.fuente() == 2 ? 1f
                    : (g.hidrogeno().getFluidAmount() > 0 ? 0.45f : 0.08f);
            case "tolva_brillo" -> g.inventario().getStackInSlot(0).isEmpty() ? 0.12f : 0.9f;
            case "luces_azules_brillo" -> g.almacen().getEnergyStored() > 0 ? 0.9f : 0.15f;
            case "luces_rojas_brillo" -> 0.3f + 0.7f * latido(tiempo, 0.6f);
            case "baliza_brillo" -> 0.15f + 0.85f * latido(tiempo, 0.4f);
            default -> 1f;
        };
    }

    /** Las llamas de hidrógeno se tiñen de azul; el resto queda en blanco. */
    public int tinte(String hueso, GeneradorTermoBE g) {
        if (hueso.equals("llamas_brillo")
                && g.fuente() == 2) return 0x9FD8FF;
        return 0xFFFFFF;
    }

    /** Color del halo de cada luz; {@code null} si no lleva halo. */
    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("temp_"))
            return NARANJA;
        return switch (hueso) {
            case "luces_rojas_brillo" -> ROJO;
            case "luces_azules_brillo", "tolva_brillo", "baliza_brillo" -> NARANJA;
            case "gas_brillo" -> AZUL;
            default -> null;
        };
    }
}
