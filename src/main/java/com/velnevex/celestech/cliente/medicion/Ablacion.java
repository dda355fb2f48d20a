package com.velnevex.celestech.cliente.medicion;

import java.util.Arrays;
import java.util.Locale;

/**
 * Interruptores de ablación del render, para medir el coste de cada parte
 * apagándola sin tocar código.
 *
 * <p>Se pueden apagar al arrancar con {@code -Dcelestech.ablacion=} y la lista
 * de {@link #NOMBRES} separada por comas, o uno a uno con {@link #poner}.
 */
public final class Ablacion {

    private Ablacion() {
    }

    /**
     * The position in this array is the code used by valor and poner; reordering it changes which
     * switch each name controls.
     */
    public static final String[] NOMBRES = {
            "geometria", "luces", "halos", "monitor", "haz", "humo", "animacion", "sync", "tickServidor"
    };

    public static boolean sinGeometria;
    public static boolean sinLuces;
    public static boolean sinHalos;
    public static boolean sinMonitor;
    public static boolean sinHaz;
    public static boolean sinHumo;
    /** Quita el movimiento de lo animado en cliente. */
    public static boolean sinAnimacion;
    public static boolean sinLlamas;
    public static boolean sinEfectosCohete;
    public static boolean rampaLlamas;

    static {
        // Nombres de NOMBRES separados por comas ("halos,humo"); los que no
        // coinciden se ignoran.
        String lista = System.getProperty("celestech.ablacion");
        if (lista != null) {
            for (String n : lista.split(",")) {
                // Names are matched case-sensitively after trim, so " halos " works but "Halos" is
                // ignored.
                int i = Arrays.asList(NOMBRES).indexOf(n.trim());
                if (i >= 0) poner(i, true);
            }
        }
    }

    /** Apaga la sincronización; es {@code volatile} porque se lee y se escribe
     *  desde hilos distintos. */
    public static volatile boolean sinSync;

    /** Apaga el tic del servidor; es {@code volatile} porque se lee y se
     *  escribe desde hilos distintos. */
    public static volatile boolean sinTickServidor;

    /**
     * Estado actual de un interruptor concreto.
     *
     * @param i el código del NOMBRES[]
     * @return si está apagado
     */
    public static boolean valor(int i) {
        // Indices outside 0–8 read as false instead of failing.
        return switch (i) {
            case 0 -> sinGeometria;
            case 1 -> sinLuces;
            case 2 -> sinHalos;
            case 3 -> sinMonitor;
            case 4 -> sinHaz;
            case 5 -> sinHumo;
            case 6 -> sinAnimacion;
            case 7 -> sinSync;
            case 8 -> sinTickServidor;
            default -> false;
        };
    }

    /**
     * Apaga o enciende un interruptor concreto.
     *
     * @param i el código del NOMBRES[]
     * @param apagar si se apaga
     */
    public static void poner(int i, boolean apagar) {
        switch (i) {
            case 0 -> sinGeometria = apagar;
            case 1 -> sinLuces = apagar;
            case 2 -> sinHalos = apagar;
            case 3 -> sinMonitor = apagar;
            case 4 -> sinHaz = apagar;
            case 5 -> sinHumo = apagar;
            case 6 -> sinAnimacion = apagar;
            case 7 -> sinSync = apagar;
            case 8 -> sinTickServidor = apagar;
            default -> {
            }
        }
    }

    /** Vuelve todo a encendido. */
    public static void todoEncendido() {
        for (int i = 0; i < NOMBRES.length; i++) poner(i, false);
    }

    /**
     * Qué interruptores están apagados.
     *
     * @return la lista separada por comas o "ninguno"
     */
    public static String describir() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < NOMBRES.length; i++) {
            // Names are joined with commas and no leading one; for example codes 2 and 5 give
            // "halos,humo".
            if (valor(i)) s.append(s.length() == 0 ? "" : ",").append(NOMBRES[i].toLowerCase(Locale.ROOT));
        }
        return s.length() == 0 ? "ninguno" : s.toString();
    }
}
