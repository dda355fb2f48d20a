package com.velnevex.celestech.espacio;

import java.util.Locale;

/**
 * Un cuerpo menor (asteroide o cometa): su órbita, tamaño, rotación y la
 * semilla de la que se deriva su composición.
 */
public record CuerpoMenor(int id, TipoCuerpo tipo, Orbita orbita,
                          double tamanoMetros, double rotacionHoras, long semilla) {

    /** Designación corta, p. ej. "AST-0412" o "COM-0283". */
    public String nombre() {
        // The number is always in 100..999, shown as 0100..0999. It repeats every 900 ids, so two
        // bodies can share a name; for example, id 12 gives 100+444, which is AST-0544.
        return (tipo == TipoCuerpo.COMETA ? "COM-" : "AST-")
                + String.format(Locale.ROOT, "%04d", 100 + (id * 37 % 900));
    }

    /** Masa aproximada en megatoneladas: esfera de diámetro {@code tamanoMetros}. */
    public double masaMegatoneladas() {
        // Solo cuenta un 60 % del volumen como aprovechable.
        double r = tamanoMetros / 2.0;
        // Divided by 1e9, this gives megatonnes when densidad is in kg per cubic metre.
        return tipo.densidad() * (4.0 / 3.0) * Math.PI * r * r * r * 0.6 / 1.0e9;
    }

    /** Posición en el instante de juego {@code dias}. */
    public double[] posicion(double dias) {
        return orbita.posicion(dias);
    }

    /** Distancia a la Tierra en el mismo instante. */
    public double distanciaATierra(double dias) {
        // Both positions are taken at the same day, so the distance is the instantaneous one.
        return Orbita.distancia(orbita.posicion(dias), Orbita.TIERRA.posicion(dias));
    }
}
