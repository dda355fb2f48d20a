package com.velnevex.celestech.astillero;

import java.util.ArrayList;
import java.util.List;

/**
 * Curvas de movimiento y pistas de valores en el tiempo.
 */
public final class Mov {

    private Mov() {
    }

    /**
     * Ease quintic: cero velocidad en los extremos.
     */
    public static double s(double u) {
        if (u <= 0) {
            return 0;
        }
        if (u >= 1) {
            return 1;
        }
        // 6u^5 - 15u^4 + 10u^3: zero speed and acceleration at both ends; s(0.5) = 0.5.
        return u * u * u * (u * (u * 6 - 15) + 10);
    }

    /**
     * Su derivada.
     */
    public static double ds(double u) {
        if (u <= 0 || u >= 1) {
            return 0;
        }
        // Peaks at u = 0.5 with 30/16 = 1.875.
        return 30 * u * u * (u - 1) * (u - 1);
    }

    /**
     * Progreso 0→1 de un tramo que empieza en t0 y dura dur; con dur no positiva, salto en t0.
     */
    public static double tramo(double t, double t0, double dur) {
        return dur <= 0 ? (t >= t0 ? 1 : 0) : s((t - t0) / dur);
    }

    /**
     * Una pista de valores en el tiempo. Antes de la 1ª clave vale el
     * inicial; después de la última, el último.
     */
    public static final class Pista {
        private final List<double[]> claves = new ArrayList<>();

        public Pista(double inicial) {
            // A key at minus infinity holds the initial value for all times before the first move.
            claves.add(new double[]{Double.NEGATIVE_INFINITY, inicial});
        }

        public double ultimo() {
            return claves.get(claves.size() - 1)[1];
        }

        public double fin() {
            return claves.get(claves.size() - 1)[0];
        }

        /**
         * Programa un movimiento: parte de lo último, acaba en valor.
         */
        public Pista ir(double t0, double dur, double valor) {
            // Moves never overlap: a start earlier than the last key is pushed to it, so the track
            // is time-ordered.
            double ini = Math.max(t0, fin());
            if (ini > fin()) {
                // A hold key keeps the value still until the move begins.
                claves.add(new double[]{ini, ultimo()});
            }
            // A minimum 1e-6 duration keeps keys strictly increasing so interpolation never
            // divides by zero.
            claves.add(new double[]{ini + Math.max(1e-6, dur), valor});
            return this;
        }

        /**
         * Salto en seco.
         */
        public Pista poner(double t, double valor) {
            double ini = Math.max(t, fin());
            if (ini > fin()) {
                claves.add(new double[]{ini, ultimo()});
            }
            claves.add(new double[]{ini + 1e-6, valor});
            return this;
        }

        public double en(double t) {
            int i = indice(t);
            if (i >= claves.size() - 1) {
                return ultimo();
            }
            double[] a = claves.get(i), b = claves.get(i + 1);
            // Before the first move the initial value holds with no easing.
            if (Double.isInfinite(a[0])) {
                return a[1];
            }
            return a[1] + (b[1] - a[1]) * Mov.s((t - a[0]) / (b[0] - a[0]));
        }

        public double velocidad(double t) {
            int i = indice(t);
            if (i >= claves.size() - 1) {
                return 0;
            }
            double[] a = claves.get(i), b = claves.get(i + 1);
            if (Double.isInfinite(a[0])) {
                return 0;
            }
            double d = b[0] - a[0];
            return (b[1] - a[1]) * Mov.ds((t - a[0]) / d) / d;
        }

        private int indice(double t) {
            int lo = 0, hi = claves.size() - 1;
            while (lo < hi) {
                // Rounds mid up so lo = mid always progresses; returns the last key at or before
                // t.
                int mid = (lo + hi + 1) >>> 1;
                if (claves.get(mid)[0] <= t) lo = mid;
                else hi = mid - 1;
            }
            return lo;
        }
    }

}
