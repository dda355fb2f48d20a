package com.velnevex.celestech.implantes;

import java.util.Locale;

/**
 * Las zonas del cuerpo que admiten implantes.
 *
 * <p>La clave en minúscula es la misma que el {@code zona} del JSON.
 */
public enum ZonaCuerpo {
    CORTEZA, NERVIOSO, BRAZOS, MANOS, PIERNAS, TORSO, ESQUELETO, PIEL;

    /** Clave en minúscula, la misma del JSON. */
    public String clave() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ZonaCuerpo deClave(String clave) {
        // Throws IllegalArgumentException if the key is not one of the zones; uppercasing uses
        // ROOT so the result does not depend on the locale.
        return valueOf(clave.toUpperCase(Locale.ROOT));
    }
}
