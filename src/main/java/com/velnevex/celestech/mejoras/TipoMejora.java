package com.velnevex.celestech.mejoras;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Familias de chip. Cada familia tiene un color, un número de niveles y hasta
 * tres tablas por nivel: ritmo, energía y valor.
 */
public enum TipoMejora {

    /**
     * Arguments are color as ARGB, level count, then the rhythm, energy and value tables; a null
     * table makes the getter return its neutral default.
     */
    VELOCIDAD    (0xFFFF9A3A, 3, new double[]{1.40, 1.80, 2.50}, new double[]{1.07, 1.22, 1.40}, null),
    EFICIENCIA   (0xFF8FE3A8, 3, new double[]{0.90, 0.80, 0.70}, new double[]{0.85, 0.70, 0.55}, null),
    RENDIMIENTO  (0xFF5FE8E0, 3, null, new double[]{1.20, 1.40, 1.70}, new double[]{0.10, 0.20, 0.35}),
    CAPACIDAD    (0xFF7FA8FF, 3, null, null, new double[]{1.50, 2.00, 3.00}),
    ESTABILIDAD  (0xFFFFD27A, 3, null, null, new double[]{60, 120, 200}),
    RECICLAJE    (0xFFB48CFF, 3, new double[]{0.90, 0.90, 0.90}, null, new double[]{0.25, 0.40, 0.60}),
    CAUDAL       (0xFFFFE066, 3, null, null, new double[]{1.5, 2.0, 3.0}),
    ANALISIS     (0xFF7FD8E8, 2, null, null, new double[]{1.0, 2.0}),
    FLOTA        (0xFFFFB35C, 3, null, null, new double[]{2, 4, 6}),
    BODEGA       (0xFFC8A06A, 3, null, null, new double[]{1.25, 1.50, 2.00}),
    /** Sin niveles. */
    PROSPECCION  (0xFF5FE8A0, 1, null, null, null),

    /** Sin niveles. */
    REGRESO      (0xFFFF7A5A, 1, null, null, null),

    /** Sin niveles. */
    PUNTERIA     (0xFF8FB8FF, 1, null, null, null),

    /** Sin niveles. */
    ESCANER      (0xFFC89BFF, 1, null, null, null),

    /**
     * Table lengths here match the declared level count, but lookups clamp to the table length,
     * not to niveles.
     */
    CADENCIA     (0xFFFF7AC8, 3, null, null, new double[]{1.5, 2.0, 3.0}),

    REPARACION   (0xFF9BE86A, 3, null, null, new double[]{2, 3, 4}),

    /** Sin niveles. */
    ALCANCE      (0xFF6AD0FF, 1, null, null, null),

    /** Sin niveles. */
    GRUA         (0xFFFFA24D, 1, null, null, null),

    COMBUSTION   (0xFFFF8F5A, 3, null, null, new double[]{1.25, 1.50, 2.00}),

    /** Sin niveles. */
    SEGUIDOR     (0xFFFFE266, 1, null, null, null),

    /** Sin niveles. */
    RASTREO      (0xFFE8A64C, 1, null, null, null),

    /** Sin niveles. */
    BLINDAJE     (0xFFA0B4C8, 1, null, null, null),

    /** Sin niveles. */
    AISLAMIENTO  (0xFFD9B38C, 1, null, null, null),

    /** Sin niveles. */
    REFRIGERACION(0xFF9FE7FF, 1, null, null, null),

    /** Sin niveles. Aún no disponible. */
    CARGA_AUTOMATICA(0xFFFFB35C, 1, null, null, null),

    /** Sin niveles. */
    TELEMETRIA   (0xFFA8C8E8, 1, null, null, null),

    /** Sin niveles. */
    RED          (0xFFFF6A5A, 1, null, null, null);

    /** Máximo de niveles de una familia. */
    public static final int NIVELES = 3;

    private final int color;
    private final int niveles;
    private final double[] ritmo;
    private final double[] energia;
    private final double[] valor;

    TipoMejora(int color, int niveles, double[] ritmo, double[] energia, double[] valor) {
        this.color = color;
        this.niveles = niveles;
        this.ritmo = ritmo;
        this.energia = energia;
        this.valor = valor;
    }

    /** Si la familia ya se puede usar; CARGA_AUTOMATICA todavía no. */
    public boolean disponible() {
        // Every family except CARGA_AUTOMATICA is listed, so default returns false only for it; a
        // new constant also falls into default and stays unavailable until it is added here.
        return switch (this) {
            case VELOCIDAD, EFICIENCIA, RENDIMIENTO, CAPACIDAD,
                 ESTABILIDAD, RECICLAJE, CAUDAL, ANALISIS,
                 FLOTA, BODEGA, PROSPECCION, REGRESO,
                 PUNTERIA, ESCANER, CADENCIA, REPARACION,
                 ALCANCE, GRUA, COMBUSTION, SEGUIDOR,
                 RASTREO, BLINDAJE, AISLAMIENTO, REFRIGERACION,
                 TELEMETRIA, RED -> true;
            default -> false;
        };
    }

    /** Nombre estable en minúsculas; también arma la clave de traducción. */
    public String id() {
        // Locale.ROOT keeps the id the same under any default locale, since it is part of the
        // translation key built in nombre().
        return name().toLowerCase(Locale.ROOT);
    }

    public int color() {
        return color;
    }

    public int niveles() {
        return niveles;
    }

    /** Entrada de la tabla para el nivel, acotado a su largo; {@code normal} si no hay tabla. */
    private static double de(double[] tabla, int nivel, double normal) {
        // The level is clamped to 1..table length before indexing, so level 0 or a negative level
        // reads entry 1 and a level past the end reads the last entry; e.g. ANALISIS has two
        // entries, so level 3 gives 2.0.
        return tabla == null ? normal : tabla[Math.max(1, Math.min(tabla.length, nivel)) - 1];
    }

    /** Factor de ritmo del nivel. 1.0 si la familia no toca el ritmo. */
    public double ritmo(int nivel) {
        return de(ritmo, nivel, 1.0);
    }

    /** Multiplicador del costo energético. 1.0 sin tocarlo. */
    public double energia(int nivel) {
        return de(energia, nivel, 1.0);
    }

    /** Valor propio de la familia en ese nivel. 0.0 si no tiene. */
    public double valor(int nivel) {
        return de(valor, nivel, 0.0);
    }

    /** Factor como porcentaje con signo: <code>+40 %</code>, <code>−10 %</code>. */
    public static String porcentaje(double factor) {
        // Rounds to whole percent: a factor of 1.40 gives +40, 0.85 gives −15 and 1.004 gives ±0.
        long p = Math.round((factor - 1.0) * 100.0);
        // Zero gets "±" rather than a sign, and the negative sign is the typographic minus, not a
        // hyphen; the magnitude is appended separately through Math.abs.
        String signo = p > 0 ? "+" : p < 0 ? "\u2212" : "\u00b1";
        return signo + Math.abs(p) + " %";
    }

    /** Nombre traducido de la familia. */
    public Component nombre() {
        return Component.translatable("chip.celestech.tipo." + id());
    }
}
