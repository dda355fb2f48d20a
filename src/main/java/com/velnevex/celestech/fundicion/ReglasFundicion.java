package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.util.Ondas;

import static com.velnevex.celestech.fundicion.RecetaFundicion.TOPE;
import static com.velnevex.celestech.fundicion.RecetaFundicion.VENTANA;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Las reglas de calor como funciones puras sobre sus entradas —receta, firma,
 * temperatura y crisol—, sin depender del mundo.
 */
public final class ReglasFundicion {

    /**
     * Multiplier on temperature at the peak of the pulse, the same 1.15 that pulso() reaches.
     */
    public static final float PICO_PULSO = 1.15f;
    public static final float LLAMARADA = 1.5f;

    /** Lo que pasa ahora en la fundición. */
    public enum Estado {
        /** No hay ninguna receta con lo que hay dentro. */
        SIN_RECETA,
        /** La receta pide una firma que este astro no tiene. */
        FALTA_FIRMA,
        /** El calor pasa del límite del crisol. */
        ROTO,
        /** No se llega a la temperatura de fusión. */
        FRIO,
        /** Receta delicada con demasiado calor. */
        ESCORIA,
        /** Fundiendo, sin llegar al tope. */
        BIEN,
        /** Fundiendo a la velocidad máxima. */
        TOPE;

        public boolean funde() {
            return this == BIEN || this == TOPE;
        }

        public Component nombre() {
            return Component.translatable("fundicion.celestech.estado." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Dónde está una receta en un astro y crisol concretos; velocidad 0 si no funde nada. */
    public record Situacion(Estado estado, float velocidad, boolean temple) {
        static final Situacion VACIA = new Situacion(Estado.SIN_RECETA, 0f, false);
    }

    /** La temperatura máxima que aguanta el crisol de ese tier, en Kelvin; el más alto no tiene techo. */
    public static float limiteCrisol(int tier) {
        // Tiers 0 and 1 hold 4,000 K, tiers 2 and 3 hold 18,000 K, and tier 4 and up have no
        // limit.
        if (tier <= 1) return 4_000f;
        if (tier <= 3) return 18_000f;
        return Float.MAX_VALUE;
    }

    /** El nombre del crisol, para el mensaje que explica por qué no funde. */
    public static Component nombreCrisol(int tier) {
        // Same tier cutoffs as limiteCrisol, so the name matches the limit being applied.
        return Component.translatable("fundicion.celestech.crisol." + (tier <= 1 ? "ceramico"
                : tier <= 3 ? "moissanita" : "contencion"));
    }

    private ReglasFundicion() {
    }

    /** La situación de una receta (o la ausencia de ella) dada la firma y la temperatura del astro. */
    public static Situacion situacion(@Nullable RecetaFundicion receta, Firma firmaAstro, float limite, float temperatura) {
        // No margin: the slag threshold and tempering band are the exact ones.
        return situacion(receta, firmaAstro, limite, temperatura, 0f);
    }

    /**
     * Lo mismo, con un margen en Kelvin que sube el umbral de la escoria y
     * ensancha la banda del temple.
     */
    public static Situacion situacion(@Nullable RecetaFundicion receta, Firma firmaAstro, float limite, float temperatura, float margenK) {
        // The check order sets which state is reported when several conditions fail at once:
        // signature, then crucible break, then cold, then slag.
        if (receta == null) return Situacion.VACIA;
        if (receta.firma() != Firma.NINGUNA && receta.firma() != firmaAstro) return new Situacion(Estado.FALTA_FIRMA, 0f, false);
        if (temperatura > limite) return new Situacion(Estado.ROTO, 0f, false);
        if (temperatura < receta.fusion()) return new Situacion(Estado.FRIO, 0f, false);
        // With fusion 1000 and no margin, slag above 1500 K. A margin of 100 raises it to 1600 K.
        if (receta.delicada() && temperatura > receta.fusion() * VENTANA + margenK) return new Situacion(Estado.ESCORIA, 0f, false);
        // Ratio to melting point, capped at 4. With fusion 1000 and 2500 K the speed is 2.5.
        float velocidad = Math.min(TOPE, temperatura / receta.fusion());
        // El temple: una banda estrecha alrededor de 1,25 veces la fusión.
        boolean temple = receta.delicada()
                && Math.abs(temperatura / receta.fusion() - 1.25f) <= 0.0625f + margenK / receta.fusion();
        return new Situacion(velocidad >= TOPE ? Estado.TOPE : Estado.BIEN, velocidad, temple);
    }

    /** Lo mismo, a una distancia del astro y con un crisol. */
    public static Situacion enOrbita(@Nullable RecetaFundicion receta, TipoAstro astro, int tier, float distancia) {
        return situacion(receta, CalorAstro.firma(astro), limiteCrisol(tier),
                CalorAstro.temperatura(astro, distancia));
    }

    /**
     * La distancia a la que mejor compensa fundir esa receta con ese crisol, o
     * {@link Float#NaN} si en ninguna se funde.
     */
    public static float optima(@Nullable RecetaFundicion receta, TipoAstro astro, int tier) {
        float mejor = 0f;
        float dMejor = Float.NaN;
        boolean pulsa = CalorAstro.firma(astro) == Firma.PULSOS;
        // Sweeps from 40 down to the minimum orbit in steps of 0.25. The 1e-3 tolerance keeps the
        // minimum orbit from being skipped by float error.
        for (float d = 40f; d >= CalorAstro.orbitaMin(astro) - 1e-3f; d -= 0.25f) {
            Situacion s = enOrbita(receta, astro, tier, d);
            if (pulsa && s.estado().funde()) {
                // Con pulsos, el tramo solo vale si también funde en la cresta del pulso.
                boolean pico = situacion(receta, CalorAstro.firma(astro), limiteCrisol(tier),
                        CalorAstro.temperatura(astro, d) * PICO_PULSO).estado().funde();
                // With pulses, a distance that breaks the crucible or scorches at the peak is
                // discarded, even if it melts at the mean.
                if (!pico) continue;
            }
            // Requires an improvement of more than 1e-4. On ties the farthest distance already
            // found is kept, since the sweep runs inward.
            if (s.estado().funde() && s.velocidad() > mejor + 1e-4f) {
                mejor = s.velocidad();
                dMejor = d;
            }
        }
        return dMejor;
    }

    /** El coste de fundir a esa temperatura: el cuadrado de su razón con la temperatura del borde. */
    public static float gasto(TipoAstro astro, float temperatura) {
        float borde = CalorAstro.temperaturaBorde(astro);
        // Non-positive edge temperature costs 0 instead of dividing. At double the edge
        // temperature the cost is 4.
        return borde <= 0f ? 0f : temperatura / borde * (temperatura / borde);
    }

    /** El factor del pulso, entre 0,85 y 1,15 con un periodo de 20 segundos. */
    public static float pulso(double segundos) {
        // Period of 20 s: at 5 s the factor is 1.15, at 15 s it is 0.85.
        return 1f + 0.15f * Ondas.sin(segundos * Math.PI * 2 / 20.0);
    }

    /** Si el pulso está subiendo. */
    public static boolean pulsoSube(double segundos) {
        // The sine rises while the cosine is positive: the first and last quarters of each cycle.
        return Ondas.cos(segundos * Math.PI * 2 / 20.0) > 0f;
    }
}
