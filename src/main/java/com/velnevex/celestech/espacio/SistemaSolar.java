package com.velnevex.celestech.espacio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * El tablero del sistema solar: los planetas y los cuerpos menores.
 *
 * <p>Una lista fija hecha en código. La generación de los asteroides y cometas es determinista,
 * así que siempre sale el mismo cielo.
 */
public final class SistemaSolar {

    private SistemaSolar() {}

    public record Planeta(String id, Orbita orbita, int color, float tamano) {}

    /**
     * Los cinco planetas del tablero.
     */
    public static final List<Planeta> PLANETAS = List.of(
            new Planeta("venus", new Orbita(0.723, 0.007, 3.4, 76.7, 131.5, 200), -266568, 2.2f),
            new Planeta("tierra", Orbita.TIERRA, -9455873, 2.4f),
            new Planeta("marte", new Orbita(1.524, 0.093, 1.85, 49.6, 336.0, 10), -24982, 2.0f),
            new Planeta("jupiter", new Orbita(5.203, 0.048, 1.3, 100.5, 14.7, 120), -5944, 4.2f),
            new Planeta("saturno", new Orbita(9.537, 0.054, 2.5, 113.7, 92.6, 250), -7514, 3.8f));

    private static final List<CuerpoMenor> CUERPOS = generar();

    public static List<CuerpoMenor> cuerpos() { return CUERPOS; }

    public static CuerpoMenor cuerpo(int id) {
        // An out-of-range id returns null rather than throwing.
        return id < 0 || id >= CUERPOS.size() ? null : CUERPOS.get(id);
    }

    /**
     * Genera los cuerpos menores a partir de una semilla propia. No es aleatorio entre
     * reinicios: el mismo código da siempre los mismos cuerpos.
     */
    private static List<CuerpoMenor> generar() {
        // A fixed seed and a fixed order of draws make the sky identical on every start; inserting
        // or reordering any draw changes every later body.
        Random r = new Random(1343333495L);
        List<CuerpoMenor> l = new ArrayList<>();
        // Asteroides metálicos cercanos y del cinturón, y asteroides de núcleo.
        for (int k = 0; k < 4; k++) l.add(cuerpo(l.size(), TipoCuerpo.ASTEROIDE_METALICO, r, 1.05, 1.70, 0.08, 0.30, 4, 18, 250, 900));
        for (int k = 0; k < 7; k++) l.add(cuerpo(l.size(), TipoCuerpo.ASTEROIDE_METALICO, r, 2.20, 3.30, 0.04, 0.25, 2, 24, 900, 4200));
        for (int k = 0; k < 4; k++) l.add(cuerpo(l.size(), TipoCuerpo.ASTEROIDE_NUCLEO,   r, 1.90, 3.60, 0.10, 0.35, 5, 30, 600, 2600));
        // Cometas, con órbitas alargadas.
        for (int k = 0; k < 5; k++) l.add(cuerpo(l.size(), TipoCuerpo.COMETA,             r, 3.20, 8.50, 0.55, 0.88, 5, 60, 2500, 9000));
        return Collections.unmodifiableList(l);
    }

    private static CuerpoMenor cuerpo(int id, TipoCuerpo tipo, Random r,
                                      double aMin, double aMax, double eMin, double eMax,
                                      double iMin, double iMax, double tamMin, double tamMax) {
        double a = aMin + r.nextDouble() * (aMax - aMin);
        double e = eMin + r.nextDouble() * (eMax - eMin);
        Orbita orbita = new Orbita(a, e,
                iMin + r.nextDouble() * (iMax - iMin),
                r.nextDouble() * 360,
                r.nextDouble() * 360,
                r.nextDouble() * 360);
        // Tamaño con más probabilidad de cuerpo pequeño.
        double tam = tamMin + Math.pow(r.nextDouble(), 1.6) * (tamMax - tamMin);
        // The size is rounded to the nearest ten metres; r.nextLong() gives each body its own
        // mining seed.
        return new CuerpoMenor(id, tipo, orbita, Math.round(tam / 10) * 10, 2 + r.nextDouble() * 22, r.nextLong());
    }

    /** Plan de viaje hacia {@code c} en el día {@code dia}. */
    public static PlanMision plan(CuerpoMenor c, double dia) {
        return PlanMision.de(c.distanciaATierra(dia));
    }

    /**
     * Mejor ventana de lanzamiento en los próximos {@code horizonteDias} días: el mínimo de la
     * distancia a la Tierra, buscado por muestreo cada cuarto de día.
     */
    public static Ventana mejorVentana(CuerpoMenor c, double desde, double horizonteDias) {
        double mejorDia = desde;
        double mejor = c.distanciaATierra(desde);
        // Quarter-day sampling can miss a sharper minimum in between; ties keep the earliest day.
        for (double d = desde; d <= desde + horizonteDias; d += 0.25) {
            double dist = c.distanciaATierra(d);
            if (dist < mejor) { mejor = dist; mejorDia = d; }
        }
        return new Ventana(mejorDia, mejor);
    }

    public record Ventana(double dia, double distanciaUA) {}
}
