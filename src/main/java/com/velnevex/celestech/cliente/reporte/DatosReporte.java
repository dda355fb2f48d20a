package com.velnevex.celestech.cliente.reporte;

import org.jetbrains.annotations.Nullable;

/**
 * Lo que el jugador rellena en la app de reportes: categoría, los cuatro textos, qué datos se
 * adjuntan y el consentimiento.
 */
public final class DatosReporte {
    /** Las categorías de la fila de pestañas; la primera es la de por defecto. */
    public static final String[] CATEGORIAS = {"bug", "crash", "rendimiento", "visual", "idea", "otro"};

    /**
     * Matches CATEGORIAS[0].
     */
    public String categoria = "bug";
    public String titulo = "", quePaso = "", esperaba = "", pasos = "";
    /** Versiones, sistema y máquina. */
    public boolean incluirDatos = true;
    /** Las últimas líneas del registro del juego. */
    public boolean incluirRegistro = false;
    /** El nombre del jugador. */
    public boolean incluirNombre = false;
    /**
     * Starts false, so falta() blocks sending until the player ticks it.
     */
    public boolean consentimiento = false;

    /** Si se puede enviar tal cual: no falta nada. */
    public boolean enviable() {
        return falta() == null;
    }

    /**
     * La clave (bajo {@code holotableta.celestech.reporte.}) de lo primero que falta para poder
     * enviar, o {@code null} si no falta nada. Lo que esperaba y los pasos son opcionales.
     */
    @Nullable
    public String falta() {
        // The check order decides which key is shown first. isBlank makes a text of only spaces
        // count as missing.
        if (titulo.isBlank()) return "falta.titulo";
        if (quePaso.isBlank()) return "falta.que_paso";
        if (!consentimiento) return "falta.consentimiento";
        return null;
    }
}
