package com.velnevex.celestech.fabricador.celula;

/** El paso de la secuencia: su duración y si transcurre con los brazos en el garaje. */
public enum PasoCelula {
    /**
     * The durations bound the t given to GuionCelula.objetivo; scripted instants must fit within
     * them.
     */
    PREPARAR(2.0, false),
    COGER(6.8, false),
    SOLDAR(2.8, false),
    ENSAMBLAR(2.4, false),
    /** Sube y baja el halo mientras gira el plato. */
    CALIBRAR(4.2, true),
    /** Enciende las bobinas mientras gira el plato. */
    CARGAR(3.4, true),
    ENTREGAR(4.0, false),
    /** El brazo B une la última pieza. */
    UNIR(3.8, false);

    private final double segundos;
    private final boolean garaje;

    /**
     * garaje marks the phases that enGaraje handles with the arms parked.
     */
    PasoCelula(double segundos, boolean garaje) {
        this.segundos = segundos;
        this.garaje = garaje;
    }

    /** Duración de la fase en segundos. */
    public double segundos() {
        return segundos;
    }

    /** Si la fase transcurre con los brazos en el garaje. */
    public boolean garaje() {
        return garaje;
    }
}
