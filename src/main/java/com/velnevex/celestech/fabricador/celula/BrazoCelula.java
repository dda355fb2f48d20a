package com.velnevex.celestech.fabricador.celula;

import org.jetbrains.annotations.Nullable;

/**
 * Cinemática de un brazo de la célula. De los ángulos salen los puntos del miembro (hombro, codo,
 * muñeca, punta).
 */
public final class BrazoCelula {

    private BrazoCelula() {
    }

    /**
     * Posición del carro y ángulos de las tres articulaciones, en grados.
     */
    public record Pose(double carro, double a1, double a2, double a3) {

        /**
         * Plain linear interpolation per component. u=0 gives this pose, u=1 gives 'o'. Angles are
         * not wrapped, so going from -180 to 180 sweeps through 0.
         */
        public Pose lerp(Pose o, double u) {
            return new Pose(
                    carro + (o.carro - carro) * u,
                    a1 + (o.a1 - a1) * u,
                    a2 + (o.a2 - a2) * u,
                    a3 + (o.a3 - a3) * u);
        }
    }

    /**
     * Brazo plegado sobre sí mismo con el carro en 'x'; el antebrazo se dobla hacia un lado u otro
     * según el brazo.
     */
    public static Pose plegado(int brazo, double x) {
        return new Pose(x, 0.0, brazo == 0 ? -180.0 : 180.0, 0.0);
    }

    /**
     * Plegado con el carro en el garaje.
     */
    public static Pose aparcado(int brazo) {
        return plegado(brazo, -18.0);
    }

    /**
     * Folded pose test: the upper arm within 8° of vertical and the forearm past 160° either way,
     * which covers both sides used by 'plegado'.
     */
    public static boolean estaPlegado(Pose p) {
        return Math.abs(p.a1) < 8.0 && Math.abs(p.a2) > 160.0;
    }

    /**
     * Cinemática inversa: ángulos para llevar la punta a (x, y, z) con la herramienta a 'a3' grados;
     * null si el punto queda fuera de alcance. Del lado negativo del riel los ángulos salen
     * espejados.
     */
    @Nullable
    public static Pose resolver(int brazo, double x, double y, double z, double a3) {
        // Distance from this arm's rail along Z; its sign picks the mirrored side, and 's' flips
        // the angles back at the end so both sides share one solution.
        double desde = z - GeometriaCelula.RIEL_Z[brazo];
        double s = desde >= 0.0 ? 1.0 : -1.0;
        double fa = Math.abs(desde);
        double t3 = Math.toRadians(s * a3);
        // Wrist point: step back from the tip by L3 along the tool direction, so only the two-link
        // problem for L1 and L2 remains.
        double wf = fa - GeometriaCelula.L3 * Math.sin(t3);
        double wv = y - GeometriaCelula.L3 * Math.cos(t3) - GeometriaCelula.SY;
        double d = Math.hypot(wf, wv);
        // The 0.2 and 0.3 margins keep the arm off full extension and full fold, where acos nears
        // ±1 and the angles jump. With L1=13 and L2=12, reach runs from 1.3 to 24.8.
        if (d > GeometriaCelula.L1 + GeometriaCelula.L2 - 0.2
                || d < Math.abs(GeometriaCelula.L1 - GeometriaCelula.L2) + 0.3) {
            return null;
        }
        double beta = Math.atan2(wf, wv);
        // Law of cosines for the angle at the shoulder between the wrist line and the upper arm.
        // The range check above keeps the argument within [-1, 1].
        double gam = Math.acos(
                (GeometriaCelula.L1 * GeometriaCelula.L1 + d * d - GeometriaCelula.L2 * GeometriaCelula.L2)
                        / (2.0 * GeometriaCelula.L1 * d));
        // Subtracting gam picks one of the two elbow solutions. Adding it would bend the elbow to
        // the other side.
        double a1 = beta - gam;
        double ef = GeometriaCelula.L1 * Math.sin(a1);
        double ev = GeometriaCelula.L1 * Math.cos(a1);
        // The forearm angle is absolute, measured from vertical like a1, not relative to the upper
        // arm. This matches how 'puntos' builds the elbow to wrist segment.
        double a2 = Math.atan2(wf - ef, wv - ev);
        return new Pose(x, s * Math.toDegrees(a1), s * Math.toDegrees(a2), a3);
    }

    /**
     * 'resolver' para quien sabe que el punto es viable; lanza si no lo es.
     */
    public static Pose resolverOError(int brazo, double x, double y, double z, double a3) {
        Pose p = resolver(brazo, x, y, z, a3);
        if (p == null)
            throw new IllegalStateException(
                    "Punto inalcanzable para el brazo " + brazo + ": " + x + ", " + y + ", " + z + " a3 " + a3);
        return p;
    }

    /**
     * Puntos {hombro, codo, muñeca, punta}; todos en la X del carro.
     */
    public static double[][] puntos(int brazo, Pose p) {
        double z0 = GeometriaCelula.RIEL_Z[brazo];
        double r1 = Math.toRadians(p.a1), r2 = Math.toRadians(p.a2), r3 = Math.toRadians(p.a3);
        double[] s = { p.carro, GeometriaCelula.SY, z0 };
        double[] e = { p.carro, s[1] + GeometriaCelula.L1 * Math.cos(r1), z0 + GeometriaCelula.L1 * Math.sin(r1) };
        double[] w = { p.carro, e[1] + GeometriaCelula.L2 * Math.cos(r2), e[2] + GeometriaCelula.L2 * Math.sin(r2) };
        double[] t = { p.carro, w[1] + GeometriaCelula.L3 * Math.cos(r3), w[2] + GeometriaCelula.L3 * Math.sin(r3) };
        return new double[][] { s, e, w, t };
    }
}
