package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Intensidad emisiva y halo de cada hueso del cargador, elegidos por
 * prefijo o nombre del hueso:
 *   mano_N_*       → se llenan una a una durante el escaneo; al terminar
 *                    dependen del estado del cuerpo;
 *   nucleo_*       → según el nivel de energía;
 *   celda_N        → tres celdas que se encienden con la energía;
 *   cuna_N         → pulso mientras carga, fijo cuando está llena;
 *   sonda_N        → encendidas mientras la sonda está fuera;
 *   escaner/conector/filos/pantallas/rejillas → según si trabaja;
 *   baliza         → destello periódico;
 *   luces_rojas    → parpadeo de aviso según el estado del cuerpo.
 */
public final class LucesCargador implements ProgramaLuces<CargadorBE> {

    private static final float[] NARANJA = { 1f, 0.50f, 0.12f };
    private static final float[] AMBAR   = { 1f, 0.75f, 0.30f };
    private static final float[] ROJO    = { 1f, 0.18f, 0.08f };
    private static final float[] BLANCO  = { 1f, 1f, 1f };

    @Override
    public float intensidad(String hueso, CargadorBE c, float t) {
        // Computed once per call; most branches below only need this 0 or 1 level.
        boolean trabaja = c.trabajando();
        float nivel = trabaja ? 1.0f : 0.0f;
        float ticks = t * 20f;
        int cuerpo = c.estadoCuerpo();
        boolean aviso = cuerpo == 2 || cuerpo == 3;

        // Manos: el número va entre "mano_" y el siguiente '_'.
        if (hueso.startsWith("mano_")) {
            // Looks for the second underscore from index 5, so "mano_12_x" gives 12; a name with
            // no underscore after the number throws here.
            int us = hueso.indexOf('_', 5);
            return mano(Integer.parseInt(hueso.substring(5, us)), c, t, ticks);
        }
        if (hueso.startsWith("nucleo_"))
            return 0.3f + 0.7f * c.nivelEnergia();
        if (hueso.startsWith("celda_")) {
            // Reads a single digit, so only celda_1 to celda_9 parse; with k=2 and energy 0.5 the
            // clamp gives 0.5, so 0.55.
            int k = hueso.charAt(6) - '0';
            return 0.1f + 0.9f * Mth.clamp(
                    c.nivelEnergia() * 3f - (k - 1), 0f, 1f);
        }
        if (hueso.startsWith("cuna_")) {
            // Digit minus '1' gives slots 0 to 3 from cuna_1 to cuna_4.
            int i = hueso.charAt(5) - '1';
            float carga = c.cargaDelItem(i);
            // A negative charge marks an empty slot.
            if (carga < 0f) return 0.1f; // sin ítem en la ranura: luz caída
            // Pulso solo mientras se recarga; fijo cuando llega a tope.
            return carga >= 0.999f ? 0.6f
                    : trabaja ? 0.7f + 0.3f * Mth.sin(t * 5f + i) : 0.55f;
        }
        if (hueso.startsWith("sonda_")) {
            // Same 1-based to 0-based mapping as the cradles.
            int i = hueso.charAt(6) - '1';
            VisualCargador v = VisualCargador.de(c);
            // Below 0.05 the probe counts as stored even while it is still moving.
            if (v.salida(i) < 0.05f) return 0.0f; // sonda guardada: luz caída
            // Con el ítem a tope el brillo se queda quieto.
            return c.cargaDelItem(i) >= 0.999f ? 0.55f
                    : 0.8f + 0.2f * Mth.sin(t * 9f + i * 1.7f);
        }

        return switch (hueso) {
            case "conector_brillo" ->
                    0.35f + 0.65f * nivel * (0.8f + 0.2f
                            * Mth.sin(t * 6f));
            case "filos_brillo" ->
                    0.65f + 0.35f * nivel;
            case "pantallas_brillo" -> 0.7f + 0.3f * nivel;
            case "rejillas_brillo" -> 0.12f + 0.88f * nivel;
            case "baliza_brillo" -> // destello más seguido si trabaja
                    destello(t, trabaja ? 1.6f : 3.2f);
            case "luces_rojas_brillo" -> // aviso del cuerpo: parpadeo rojo
                    aviso ? (Mth.positiveModulo(t * 3f, 1f) < 0.5f
                            ? 1.0f : 0.15f) : 0.15f;
            // escaner_brillo: a tope durante el escaneo
            case "escaner_brillo" -> c.escaneoDesde() >= 0
                    ? 1.0f : 0.45f + 0.2f * nivel;
            // Bones with no rule are drawn at full brightness.
            default -> 1.0f;
        };
    }

    /**
     * Intensidad de la mano k durante el escaneo: se llena en su tramo
     * del progreso y, al completarse, depende del estado del cuerpo.
     */
    private static float mano(int k, CargadorBE c, float t, float ticks) {
        long desde = c.escaneoDesde();
        int cuerpo = c.estadoCuerpo();
        if (desde < 0) return 0.08f; // sin escaneo la mano queda apagada
        float p = VisualCargador.progresoEscaneo(c);
        // Eight hands share the progress evenly; hand k fills while p goes from (k-1)/8 to k/8.
        float llena = Mth.clamp(p * 8f - (k - 1), 0f, 1f);
        // While the scan is running the body state is ignored.
        if (p < 1f)
            return 0.2f + 0.8f * llena;
        return switch (cuerpo) {
            case 1 ->
                    0.85f + 0.15f * Mth.sin(t * 7f - k * 0.5f);
            case 2, 3 ->
                    Mth.positiveModulo(t * 3f, 1f) < 0.5f ? 0.9f : 0.25f;
            default -> 1.0f; // a tope permanente
        };
    }

    /** A tope al empezar cada periodo y cae hasta el final del ciclo. */
    private static float destello(float t, float periodo) {
        float f = Mth.positiveModulo(t, periodo) / periodo;
        // Exponential decay from 1.4; the clamp keeps a floor of 0.12 between flashes.
        return Mth.clamp((float) Math.exp(-9f * f) * 1.4f, 0.12f, 1.4f);
    }

    /** Color del halo de cada hueso, o null si no tiene. */
    @Override
    public float @Nullable [] halo(String hueso) {
        if (hueso.startsWith("sonda_") || hueso.startsWith("celda_"))
            return AMBAR;
        return switch (hueso) {
            case "escaner_brillo", "conector_brillo" -> NARANJA;
            case "baliza_brillo", "luces_rojas_brillo" -> ROJO;
            default -> null;
        };
    }
}
