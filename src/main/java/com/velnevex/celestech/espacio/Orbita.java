package com.velnevex.celestech.espacio;

/**
 * Una órbita kepleriana de libro. Sin lógica de juego por encima: aquí solo hay mecánica celeste.
 *
 * <p>Ángulos en grados y tiempo en días de juego. Determinista: la posición de un cuerpo depende
 * solo de (a, e, i, Ω, ω, M0) y del día.
 */
public record Orbita(
        /** Semieje mayor, en UA. */
        double a,
        /** Excentricidad. 0 es círculo; igual o mayor que 1 no es una elipse. */
        double e,
        /** Inclinación sobre la eclíptica, en grados. */
        double inclinacion,
        /** Longitud del nodo ascendente, en grados. */
        double nodo,
        /** Argumento del perihelio, en grados. */
        double perihelio,
        /** Anomalía media en el día 0 del mundo, en grados. */
        double anomaliaMedia0) {

    /** Días de juego por año. */
    public static final double ANIO_DIAS = 16.0;

    /** La órbita de la Tierra. */
    public static final Orbita TIERRA = new Orbita(1.0, 0.0167, 0.0, 0.0, 102.9, 40.0);

    /** Periodo orbital por la tercera ley (T en años = a^1.5), llevado a días de juego. */
    public double periodoDias() {
        // With a = 1.524, T is about 1.88 years, or about 30.1 game days.
        return ANIO_DIAS * Math.pow(a, 1.5);
    }

    /** Anomalía media del día {@code dias}, en grados y normalizada a [0, 360). */
    public double anomaliaMedia(double dias) {
        double m = anomaliaMedia0 + 360.0 * dias / periodoDias();
        // Subtracting floor rather than using % keeps negative angles in [0, 360).
        return m - 360.0 * Math.floor(m / 360.0);
    }

    /**
     * Anomalía excéntrica del día {@code dias} (ecuación de Kepler, M = E - e·sen E). Newton-Raphson
     * con doce iteraciones, arrancando en M para excentricidades bajas y en π para las altas.
     */
    public double anomaliaExcentrica(double dias) {
        double m = Math.toRadians(anomaliaMedia(dias));
        // Near e = 1, starting at M can make Newton diverge; π is a safe starting point for the
        // high-eccentricity branch.
        double ex = e < 0.8 ? m : Math.PI;
        // A fixed iteration count with no tolerance check keeps the result deterministic at the
        // cost of a little extra work when it converges early.
        for (int i = 0; i < 12; i++) {
            double f = ex - e * Math.sin(ex) - m;
            ex -= f / (1 - e * Math.cos(ex));
        }
        return ex;
    }

    /** Distancia al sol del día {@code dias}, en UA. */
    public double radio(double dias) {
        return a * (1 - e * Math.cos(anomaliaExcentrica(dias)));
    }

    /**
     * Posición heliocéntrica del día {@code dias} en ejes cartesianos, en UA, con Z normal a la
     * eclíptica.
     */
    public double[] posicion(double dias) {
        return puntoEnExcentrica(anomaliaExcentrica(dias));
    }

    /** Punto de la órbita para una anomalía excéntrica dada. Sirve para trazar la elipse entera. */
    public double[] puntoEnExcentrica(double ex) {
        // Coordinates in the orbital plane with the Sun at the focus, the x axis toward the
        // perihelion.
        double xp = a * (Math.cos(ex) - e);
        double yp = a * Math.sqrt(1 - e * e) * Math.sin(ex);

        double w = Math.toRadians(perihelio);
        double i = Math.toRadians(inclinacion);
        double n = Math.toRadians(nodo);
        double cw = Math.cos(w), sw = Math.sin(w);
        double ci = Math.cos(i), si = Math.sin(i);
        double cn = Math.cos(n), sn = Math.sin(n);

        // Producto de las tres rotaciones (ω, i, Ω) ya desarrollado.
        double x = (cn * cw - sn * sw * ci) * xp + (-cn * sw - sn * cw * ci) * yp;
        double y = (sn * cw + cn * sw * ci) * xp + (-sn * sw + cn * cw * ci) * yp;
        // The z coordinate does not depend on Ω, since the nodal rotation is about the z axis.
        double z = (sw * si) * xp + (cw * si) * yp;
        return new double[]{x, y, z};
    }

    /** Distancia euclídea entre dos puntos orbitales. */
    public static double distancia(double[] p, double[] q) {
        double dx = p[0] - q[0];
        double dy = p[1] - q[1];
        double dz = p[2] - q[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
