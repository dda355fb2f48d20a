package com.velnevex.celestech.fabricador.celula;

/**
 * Servo de 2º orden amortiguado: {@code a = w^2(obj - pos) - 2*zeta*w*vel} con zeta=0.85,
 * integrado a paso interno fijo y con velocidad acotada a {@code vmax}.
 */
public final class Servo {

    private static final double PASO = 1.0 / 240.0;
    private static final double ZETA = 0.85;

    private final double w;
    private final double vmax;
    public double x;
    public double v;

    public Servo(double w, double vmax, double inicial) {
        this.w = w;
        this.vmax = vmax;
        this.x = inicial;
    }

    /** Fija la posición al instante y frena. */
    public void fijar(double valor) {
        this.x = valor;
        this.v = 0.0;
    }

    /** Integra hacia {@code objetivo} durante {@code dt} segundos a paso interno fijo. */
    public void avanzar(double dt, double objetivo) {
        // The step count is rounded up so the inner step never exceeds 1/240 s; dt=0.01 gives 3
        // steps of 0.00333 s. With dt of zero or below, one step of h=dt runs and nothing is
        // integrated forward.
        int pasos = Math.max(1, (int) Math.ceil(dt / PASO));
        double h = dt / pasos;
        for (int n = 0; n < pasos; n++) {
            double a = w * w * (objetivo - x) - 2 * ZETA * w * v;
            v += a * h;
            // Velocity is clamped before the position update, so x never moves faster than vmax
            // per second.
            v = Math.max(-vmax, Math.min(vmax, v));
            x += v * h;
        }
    }
}
