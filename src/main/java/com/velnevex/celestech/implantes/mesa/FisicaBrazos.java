package com.velnevex.celestech.implantes.mesa;

import java.util.Arrays;

/**
 * Integración de los DOS brazos como muelles amortiguados siguiendo a su
 * objetivo cinemático. El movimiento sale de la rigidez, el
 * amortiguamiento y las velocidades ya adquiridas.
 *
 * Las velocidades se conservan entre llamadas. Se integra a sub-paso
 * fijo.
 */
public final class FisicaBrazos {

    // Frecuencia natural por articulación (rad/s): yaw, hombro, codo, muñeca.
    private static final double[] W = { 8.5, 9.5, 11.5, 15.0 };
    /**
     * The damping ratio is below 1, so the arms slightly overshoot their target.
     */
    private static final double ZETA = 0.8;

    /**
     * Fixed sub-step keeps the integration stable. For example, dt = 0.05 s is split into 12 steps
     * of 1/240 s.
     */
    private static final double PASO = 1.0 / 240.0;

    // {yaw, hombro, codo, muñeca} * {izq, der}
    private final double[] x = new double[8];
    private final double[] v = new double[8];
    /**
     * False until the first fijar(). On the first avanzar() the arms snap to their target instead
     * of springing from all zeros.
     */
    private boolean colocada;

    public boolean colocada() {
        return colocada;
    }

    /** Coloca ambos brazos en el objetivo dado, sin inercia. */
    public void fijar(CoreografiaMesa.Objetivo o) {
        cargar(0, o.izq());
        cargar(4, o.der());
        Arrays.fill(v, 0.0);
        colocada = true;
    }

    private void cargar(int i, CinematicaMesa.Pose p) {
        x[i] = p.yaw();
        x[i + 1] = p.hombro();
        x[i + 2] = p.codo();
        x[i + 3] = p.muneca();
    }

    public void avanzar(double dt, CoreografiaMesa.Objetivo o) {
        if (!colocada) {
            fijar(o);
            return;
        }
        double[] t = {
            o.izq().yaw(), o.izq().hombro(), o.izq().codo(), o.izq().muneca(),
            o.der().yaw(), o.der().hombro(), o.der().codo(), o.der().muneca(),
        };
        // At least one step, even when dt ≤ 0. The step h is then fitted so that the steps add up
        // exactly to dt.
        int pasos = Math.max(1, (int) Math.ceil(dt / PASO));
        double h = dt / pasos;
        for (int n = 0; n < pasos; n++) {
            for (int i = 0; i < 8; i++) {
                // i & 3 selects the joint (yaw, shoulder, elbow, wrist) for both arms.
                double w = W[i & 3];
                // Velocity is updated first and position uses the new velocity (semi-implicit
                // Euler). Swapping these lines changes stability at stiff joints.
                v[i] += (w * w * (t[i] - x[i]) - 2 * ZETA * w * v[i]) * h;
                x[i] += v[i] * h;
            }
        }
    }

    public CinematicaMesa.Pose izq() {
        return new CinematicaMesa.Pose(x[0], x[1], x[2], x[3]);
    }

    public CinematicaMesa.Pose der() {
        return new CinematicaMesa.Pose(x[4], x[5], x[6], x[7]);
    }

    public double velocidad(int brazo, int articulacion) {
        // brazo is 0 for the left arm and 1 for the right; articulacion is 0..3 in Pose order.
        return v[brazo * 4 + articulacion];
    }
}
