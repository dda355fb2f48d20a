package com.velnevex.celestech.fundicion;

/**
 * Las fases que recorre la fundición en cada ciclo, con su duración en ticks.
 */
public enum FaseFundicion {
        /**
         * Ticks per phase; FUNDIENDO uses -1 because it has no fixed duration and ends by other
         * means.
         */
        REPOSO(0),
        CARGA(104),
        SELLADO(26),
        ALINEACION(90),
        FUNDIENDO(-1),
        DESCARGA(200);

        private final int ticks;

        FaseFundicion(int ticks) {
                this.ticks = ticks;
        }

        public int ticks() {
                return ticks;
        }

        /** Trabaja en todas las fases menos en el reposo. */
        public boolean trabajando() {
                return this != REPOSO;
        }

        /** La fase que sigue; tras la descarga y el reposo viene el reposo. */
        public FaseFundicion siguiente() {
                // REPOSO and DESCARGA both go to REPOSO; the cycle starts over from CARGA, which
                // this method never returns.
                return switch (this) {
                        case CARGA -> SELLADO;
                        case SELLADO -> ALINEACION;
                        case ALINEACION -> FUNDIENDO;
                        case FUNDIENDO -> DESCARGA;
                        default -> REPOSO;
                };
        }
}
