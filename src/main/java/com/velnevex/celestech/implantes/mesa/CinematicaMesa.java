package com.velnevex.celestech.implantes.mesa;

import org.jetbrains.annotations.Nullable;

/**
 * Cinemática inversa y directa de los dos brazos de la mesa.
 *
 * Cada brazo gira en yaw sobre su base (x = ±BX, z = BZ, altura SH) y
 * tiene tres eslabones en un plano: L1 (hombro-codo), L2 (codo-muñeca)
 * y L3 (muñeca-punta de la pinza). Tras el primer eslabón el brazo se
 * desplaza DESPLAZAMIENTO en el eje lateral; la cinemática lo absorbe
 * resolviendo en la referencia del hombro.
 */
public final class CinematicaMesa {

    private CinematicaMesa() {}

    public static final double BX = 6.5, BZ = -1.5, SH = 20.9;
    public static final double L1 = 5.6, L2 = 7.0, L3 = 3.9;
    public static final double DESPLAZAMIENTO = 2.2;

    /** Radios de las cápsulas de colisión de cada uno de los cuatro
     *  segmentos del brazo, de la base a la punta de la pinza. */
    public static final double[] RADIOS = {1.0, 1.1, 1.0, 0.8};

    /** Postura en ángulos (grados). */
    public record Pose(double yaw, double hombro, double codo, double muneca) {
        public Pose lerp(Pose o, double t) {
            return new Pose(
                yaw + (o.yaw - yaw) * t,
                hombro + (o.hombro - hombro) * t,
                codo + (o.codo - codo) * t,
                muneca + (o.muneca - muneca) * t);
        }
    }

    /** Pose de reposo (yaw 0°, hombro 90°, codo -180°, muñeca 30°). */
    public static final Pose REPOSO = new Pose(0.0, 90.0, -180.0, 30.0);

    /**
     * Resuelve la pose que lleva la pinza a (x, y, z) con la muñeca
     * inclinada {@code psi} grados. Devuelve null si está fuera de
     * alcance.
     */
    @Nullable
    public static Pose resolver(int s, double x, double y, double z, double psi) {
        // Side sign s is 1 for the left arm (base at x = +BX) and -1 for the right; the lateral
        // offset takes the opposite sign, so the left arm gets o = -2.2.
        double o = -s * DESPLAZAMIENTO;                 // desplazamiento lateral
        double dx = x - s * BX;
        double dz = z - BZ;
        double dy = y - SH;

        // d is the horizontal distance from the base axis. A target closer than |o| cannot be
        // reached, because the offset link alone already sits that far out.
        double d = Math.hypot(dx, dz);
        if (d < Math.abs(o) + 1.0e-6) return null;      // dentro del anillo vacío
        // This is the planar reach after removing the perpendicular offset. For example, d = 5, o
        // = 2.2 gives h = sqrt(25 - 4.84) ≈ 4.49.
        double h = Math.sqrt(d * d - o * o);            // alcance horizontal
        // yaw rota la base de este brazo hasta apuntar al objetivo.
        double yaw = Math.toDegrees(Math.atan2(dx, dz) - Math.atan2(o, h));

        // psi is measured from vertical: 180° puts the gripper straight down, so the wrist centre
        // sits L3 above the tip (wh = h, wy = dy + 3.9).
        double p = Math.toRadians(psi);
        double wh = h - L3 * Math.sin(p);               // centro muñeca (plano)
        double wy = dy - L3 * Math.cos(p);
        double dw = Math.hypot(wh, wy);
        // The upper bound is L1 + L2 = 12.6 minus 0.3, which keeps the elbow away from full
        // extension. The lower bound is |5.6 - 7.0| + 0.5 = 1.9, which keeps it away from full
        // fold. Both bounds keep cosB strictly inside [-1, 1] for acos.
        if (dw > 12.299999999999999 || dw < Math.abs(L1 - L2) + 0.5) return null;

        // Law of cosines for the angle at the shoulder between the wrist direction and L1.
        // Subtracting it picks one of the two elbow solutions.
        double cosB = (dw * dw + L1 * L1 - L2 * L2) / (2.0 * L1 * dw);
        double b = Math.acos(cosB);
        double phi1 = Math.atan2(wh, wy) - b;           // hombro global
        // phi2 is the absolute angle of L2. The returned elbow and wrist angles are relative to
        // the previous link, which is the form puntos() adds back up.
        double phi2 = Math.atan2(wh - L1 * Math.sin(phi1), wy - L1 * Math.cos(phi1));

        return new Pose(
            yaw,
            Math.toDegrees(phi1),
            Math.toDegrees(phi2 - phi1),
            Math.toDegrees(p - phi2));
    }

    /** Como {@link #resolver} pero lanza una excepción si el punto es
     *  inalcanzable. */
    public static Pose resolverOError(int s, double x, double y, double z, double psi) {
        Pose p = resolver(s, x, y, z, psi);
        if (p == null) throw new IllegalStateException(
            "Punto inalcanzable para el brazo " + s + ": " + x + ", " + y + ", " + z + " psi " + psi);
        return p;
    }

    /**
     * Puntos de las 5 articulaciones en coordenadas de la mesa: base del
     * hombro, codo, codo desplazado, muñeca y punta de la pinza.
     */
    public static double[][] puntos(int s, Pose pose) {
        // Joint angles are absolute from vertical in the arm plane (y uses cos, the forward axis
        // uses sin), matching the convention used in resolver.
        double th = Math.toRadians(pose.yaw);
        double c = Math.cos(th), sn = Math.sin(th);
        double p1 = Math.toRadians(pose.hombro);
        double p2 = Math.toRadians(pose.hombro + pose.codo);
        double p3 = Math.toRadians(pose.hombro + pose.codo + pose.muneca);
        double o = -s * DESPLAZAMIENTO;
        double[][] local = {
            { 0.0, SH, 0.0 },
            { 0.0, SH + L1 * Math.cos(p1), L1 * Math.sin(p1) },
            { o, 0.0, 0.0 },
            { o, 0.0, 0.0 },
            { o, 0.0, 0.0 },
        };
        // Point 2 repeats the elbow's height and reach but sits at the lateral offset o. Segment
        // 1→2 is therefore the sideways link, and everything after it stays in the offset plane.
        local[2][1] = local[1][1]; local[2][2] = local[1][2];
        local[3][1] = local[2][1] + L2 * Math.cos(p2); local[3][2] = local[2][2] + L2 * Math.sin(p2);
        local[4][1] = local[3][1] + L3 * Math.cos(p3); local[4][2] = local[3][2] + L3 * Math.sin(p3);
        double[][] mundo = new double[5][];
        for (int i = 0; i < 5; i++) {
            double xl = local[i][0], zl = local[i][2];
            // This rotates the local (x, z) by yaw about the vertical axis and moves it to the
            // base at (s*BX, BZ). Height is not rotated.
            mundo[i] = new double[] { s * BX + xl * c + zl * sn, local[i][1], BZ - xl * sn + zl * c };
        }
        return mundo;
    }

    /**
     * Holgura mínima entre los segmentos de los dos brazos, descontados
     * los radios de sus cápsulas; negativa si la pose dada colisiona.
     */
    public static double holgura(Pose izq, Pose der) {
        // Index 1 is the left arm and -1 the right. Every pair of the four segments of each arm is
        // compared (16 checks), each shrunk by both capsule radii.
        double[][] a = puntos(1, izq), b = puntos(-1, der);
        double m = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            m = Math.min(m, distancia(a[i], a[i + 1], b[j], b[j + 1]) - RADIOS[i] - RADIOS[j]);
        }
        return m;
    }

    /**
     * Holgura mínima entre los dos últimos segmentos de un brazo y los
     * obstáculos fijos: cuatro postes verticales en (±1.5, ±2.1) y la
     * tabla. Cada segmento se muestrea en pasos. Negativo = colisiona.
     */
    public static double holguraConObstaculos(int s, Pose pose) {
        double[][] f = puntos(s, pose);
        double m = Double.MAX_VALUE;
        // Only segment 2 (offset elbow to wrist) and segment 3 (wrist to tip) are tested against
        // the fixed obstacles. Segments nearer the base are not checked here.
        for (int i = 2; i <= 3; i++) {
            double r = RADIOS[i];
            int pasos = 12;
            for (int k = 0; k <= pasos; k++) {
                // el tramo final de la pinza no se comprueba
                if (i == 3 && k > 9) continue;
                double[] p = new double[3];
                for (int j = 0; j < 3; j++) p[j] = f[i][j] + (f[i + 1][j] - f[i][j]) * k / pasos;
                // postes (cápsula vertical sobre su centro)
                for (int gx = -1; gx <= 1; gx += 2) for (int gz = -1; gz <= 1; gz += 2) {
                    // Vertical distance to the post's span, 19.5..20.3 in height; it is zero when
                    // the point lies within that span.
                    double dy = Math.max(Math.max(19.5 - p[1], 0.0), p[1] - 20.3);
                    // Horizontal distance to a post of radius 0.3, clamped at zero when inside.
                    // Combined with dy, this gives the distance to a vertical capsule.
                    double dh = Math.max(Math.hypot(p[0] - gx * 1.5, p[2] - gz * 2.1) - 0.3, 0.0);
                    m = Math.min(m, Math.hypot(dy, dh) - r);
                }
                // The table top is taken as the plane y = 19.3.
                m = Math.min(m, p[1] - 19.3 - r);   // tabla
            }
        }
        return m;
    }

    /** Distancia mínima entre dos segmentos 3D. */
    public static double distancia(double[] p1, double[] q1, double[] p2, double[] q2) {
        double[] d1 = sub(q1, p1), d2 = sub(q2, p2);
        double[] r = sub(p1, p2);
        double a = dot(d1, d1), e = dot(d2, d2), f = dot(d2, r), s, t;
        double eps = 1.0e-9;
        // Both segments are points, so the result is just the distance between them.
        if (a <= eps && e <= eps) return norma(r);
        // The first segment is a point, so only the parameter t on the second is solved.
        if (a <= eps) { s = 0; t = clamp(f / e); }
        else {
            double c = dot(d1, r);
            if (e <= eps) { t = 0; s = clamp(-c / a); }
            else {
                double b = dot(d1, d2), denom = a * e - b * b;
                // For parallel segments (denominator near zero) any s works, so s = 0 is chosen
                // and t is solved from it.
                s = denom > eps ? clamp((b * f - c * e) / denom) : 0;
                t = (b * s + f) / e;
                // If t falls outside [0, 1], t is clamped and s is recomputed for that endpoint.
                // This is required for the closest pair of points to stay on both segments.
                if (t < 0) { t = 0; s = clamp(-c / a); }
                else if (t > 1) { t = 1; s = clamp((b - c) / a); }
            }
        }
        double[] c1 = { p1[0] + d1[0] * s, p1[1] + d1[1] * s, p1[2] + d1[2] * s };
        double[] c2 = { p2[0] + d2[0] * t, p2[1] + d2[1] * t, p2[2] + d2[2] * t };
        return norma(sub(c1, c2));
    }

    private static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    private static double[] sub(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static double norma(double[] a) { return Math.sqrt(dot(a, a)); }
}
