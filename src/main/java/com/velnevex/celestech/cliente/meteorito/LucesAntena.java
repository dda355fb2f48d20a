package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Programa de luces de la antena de rastreo. Reacciona a un solo flag
 * ({@link AntenaRastreoBE#escaneando()}): escaneando, luces plenas y
 * parpadeos rápidos; parada, luces tenues y latidos lentos.
 */
public final class LucesAntena implements ProgramaLuces<AntenaRastreoBE> {

    private static final float[] NARANJA = {1.0f, 0.5f, 0.12f};
    private static final float[] ROJO = {1.0f, 0.18f, 0.08f};
    private static final float[] AMBAR = {1.0f, 0.72f, 0.28f};

    @Override
    public float intensidad(String hueso, AntenaRastreoBE b, float tiempo) {
        boolean escaneando = b.escaneando();
        return switch (hueso) {
            // Pantallas: plenas escaneando, tenues parada.
            case "pantallas_brillo" -> escaneando ? 1.0f : 0.65f;
            // Luces azules: plenas escaneando, tenues parada.
            case "luces_azules_brillo" -> escaneando ? 1.0f : 0.65f;
            // Filos: encendidos; algo más tenues parada.
            case "filos_brillo" -> escaneando ? 1.0f : 0.75f;
            // Rojos: parpadeo rápido escaneando; latido lento parada.
            case "luces_rojas_brillo" -> escaneando
                    ? (Mth.positiveModulo(tiempo * 5.0f, 1.0f) < 0.5f ? 1.0f : 0.2f)
                    : 0.30f + 0.40f * Curvas.latido(tiempo, 3.0f);
            // Baliza: destellos rápidos escaneando, despacio parada.
            case "baliza_brillo" -> {
                float ciclo = Mth.positiveModulo(tiempo, escaneando ? 0.8f : 2.4f);
                // A decaying exponential after each flash. At ciclo 0 the value is 1.0, and by 0.3
                // s it has nearly fallen to the 0.15 base.
                yield 0.15f + 0.85f * (float) Math.exp(-ciclo * 9.0f);
            }
            // Núcleo: oscilación rápida activa, lenta parada.
            case "nucleo_brillo" -> escaneando
                    ? 1.0f + 0.20f * Mth.sin(tiempo * 12.0f)
                    : 0.55f + 0.10f * Mth.sin(tiempo * 1.4f);
            // Receptor: oscilación rápida activa, latido tenue parada.
            case "receptor_brillo" -> escaneando
                    ? 1.1f + 0.25f * Mth.sin(tiempo * 14.0f)
                    : 0.50f + 0.15f * Curvas.latido(tiempo, 2.0f);
            // Luces del plato: alternancia rápida activa; medio apagadas parada.
            case "luces_plato_brillo" -> escaneando
                    ? (Mth.positiveModulo(tiempo * 4.0f, 1.0f) < 0.5f ? 1.0f : 0.35f)
                    : 0.60f;
            // Torreta: tenue parada, plena activa.
            case "luces_torreta_brillo" -> escaneando ? 1.0f : 0.65f;
            // Bones that aren't listed stay at full brightness.
            default -> 1.0f;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        return switch (hueso) {
            case "luces_rojas_brillo", "baliza_brillo" -> ROJO;
            case "luces_azules_brillo", "luces_torreta_brillo" -> AMBAR;
            case "receptor_brillo", "luces_plato_brillo" -> NARANJA;
            // null means the bone has no halo.
            default -> null;
        };
    }
}
