package com.velnevex.celestech.automatizacion;

import java.util.Locale;

/**
 * Especie de conducto = especie de {@code Puerto}. A un puerto {@code FLUIDO} le sirve tanto
 * un conducto de líquido como uno de gas; al revés no.
 */
public enum TipoPuerto {
    /**
     * FLUIDO is the only constant that admite() treats specially; the other kinds match only
     * themselves.
     */
    ENERGIA, LIQUIDO, GAS, ITEM, FLUIDO;

    /** Nombre en minúsculas. */
    public String clave() { return name().toLowerCase(Locale.ROOT); }

    /** Si un conducto de tipo {@code cond} puede acoplarse a un puerto de esta especie. */
    public boolean admite(TipoPuerto cond) {
        // The match is one-way: a FLUIDO conduit does not fit a LIQUIDO or GAS port.
        return this == cond || (this == FLUIDO && (cond == GAS || cond == LIQUIDO));
    }
}
