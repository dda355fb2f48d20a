package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.ConfiguracionCliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * Interpolación para el canvas: una lista de valores que se desplazan suavemente hacia su
 * objetivo con una curva. Lanzas el objetivo y cada cuadro lees el valor interpolado.
 *
 * <p>Guarda los valores en arreglos paralelos por índice y los avanza con {@link #avanzar}; las
 * curvas viven en {@link #curva} (lineal, salida cúbica, salida con rebote, entrada-salida).</p>
 */
public final class Animador {

    /** Curvas de interpolación: cada una reparte el progreso 0→1 de un modo distinto. */
    public enum Curva {
        /** Velocidad constante. */
        LINEAL,
        /** Arranca rápido y frena. */
        SALIDA,
        /** Sobrepasa un poco el objetivo y regresa. */
        SALIDA_REBOTE,
        /** Acelera y desacelera en los extremos. */
        ENTRADA_SALIDA
    }

    /** Las curvas por índice ({@code curva[i]}): sin alloc por lectura. */
    private static final Curva[] CURVAS = Curva.values();

    private final List<String> claves = new ArrayList<>();   // nombre de cada entrada (por índice)
    /**
     * The arrays run in parallel by index and always share a length; crecer must copy them all
     * together.
     */
    private float[] desde = new float[16], hasta = new float[16], restante = new float[16]; // estado por entrada (crece según se pida)
    private float[] duracion = new float[16], actual = new float[16]; // segundos totales de la promesa y valor ACTUAL ya interpolado
    private byte[] curva = new byte[16];                              // curva de cada promesa (índice a CURVAS)
    /**
     * The first call to avanzar() measures from when the object was created; the 0.1 s cap limits
     * that first jump.
     */
    private long ultimo = System.nanoTime(); // momento del último avance (para medir el tiempo real entre cuadros)

    /** Da de alta una entrada con su valor inicial; regresa el índice para moverla después. */
    public int pedir(String clave, float inicial) {
        int i = claves.size();
        claves.add(clave);
        // The capacity doubles as needed, so indices handed out earlier stay valid.
        if (i >= actual.length) {
            crecer();
        }
        desde[i] = hasta[i] = actual[i] = inicial;
        return i;
    }

    /**
     * Da de alta {@code n} entradas consecutivas (índices {@code base} a {@code base+n-1}) con la
     * clave seguida de su número; regresa el índice base.
     */
    public int pedirVarios(String clave, int n, float inicial) {
        int primero = claves.size();
        for (int k = 0; k < n; k++) {
            pedir(clave + k, inicial);
        }
        return primero;
    }

    /** Duplica los arreglos (su capacidad). */
    private void crecer() {
        int n = actual.length * 2;
        desde = Arrays.copyOf(desde, n);
        hasta = Arrays.copyOf(hasta, n);
        restante = Arrays.copyOf(restante, n);
        duracion = Arrays.copyOf(duracion, n);
        actual = Arrays.copyOf(actual, n);
        curva = Arrays.copyOf(curva, n);
    }

    /**
     * Promete llevar la entrada {@code i} a {@code objetivo} en {@code segundos} siguiendo {@code curva}
     * (0 ó menos, o la opción "reducir movimiento", lo pone al instante). Si el mismo objetivo
     * ya está en curso o ya alcanzado, no lo reinicia.
     */
    public void hacia(int i, float objetivo, float segundos, Curva curva) {
        // hacia is called each frame with the same target; restarting here would freeze the
        // movement at its start.
        if (hasta[i] == objetivo && restante[i] > 0f) {
            return; // misma promesa en curso: no la reinicies.
        }
        if (hasta[i] == objetivo && actual[i] == objetivo) {
            return;
        }
        if (segundos <= 0f || ConfiguracionCliente.reducirMovimiento()) {
            fijar(i, objetivo);
            return;
        }
        // It starts from the current interpolated value, so a change of target mid-way does not
        // jump.
        desde[i] = actual[i];
        hasta[i] = objetivo;
        duracion[i] = segundos;
        restante[i] = segundos;
        this.curva[i] = (byte) curva.ordinal();
    }

    /** Fija de inmediato (sin interpolar) — para inicializar o saltar. */
    public void fijar(int i, float v) {
        this.actual[i] = desde[i] = hasta[i] = v;
        restante[i] = 0f;
    }

    /** El valor actual ya interpolado de la entrada. */
    public float valor(int i) {
        return actual[i];
    }

    /** Hacia dónde va la entrada ahora mismo (el destino vigente, aunque todavía no se alcance). */
    public float objetivo(int i) {
        return hasta[i];
    }

    /** Si la promesa de la entrada sigue en curso (aún no llega a su objetivo). */
    public boolean enCurso(int i) {
        return restante[i] > 0f;
    }

    /**
     * Avanza todas las promesas con el tiempo real transcurrido (capado a 0,1 s). Para llamarse
     * una vez por cuadro. Regresa ese dt.
     */
    public float avanzar() {
        long ahora = System.nanoTime();
        // The cap of 0.1 s keeps a pause or a slow frame from skipping the whole animation at
        // once.
        float dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        avanzar(dt);
        return dt;
    }

    /** Avanza todas las promesas {@code dt} segundos. */
    public void avanzar(float dt) {
        int n = claves.size();
        for (int i = 0; i < n; i++) {
            if (restante[i] <= 0f) {
                continue;
            }
            restante[i] = Math.max(0f, restante[i] - dt);
            // duracion is only nonzero when restante > 0, so the division never divides by 0 here.
            float t = 1f - restante[i] / duracion[i];
            // On reaching 0 the exact target is set, to avoid leftover error from the curve.
            actual[i] = restante[i] <= 0f ? hasta[i] : Mth.lerp(curva(CURVAS[curva[i]], t), desde[i], hasta[i]);
        }
    }

    /**
     * Curva de interpolación: reparte el avance lineal {@code t} (0→1) según {@code curva}.
     */
    public static float curva(Curva curva, float t) {
        // SALIDA_REBOTE can go past 1 within the range; for example, at t=0.8 the value is 1.024
        // with s=1.
        t = Mth.clamp(t, 0f, 1f);
        return switch (curva) {
            case LINEAL -> t;
            case SALIDA -> 1f - (1f - t) * (1f - t) * (1f - t);
            case SALIDA_REBOTE -> {
                float s = 1f, x = t - 1f; // easeOutBack con pequeño sobrepaso de s
                yield 1f + (s + 1f) * x * x * x + s * x * x;
            }
            // The value is 0.5 at t=0.5 from both branches, so the curve is continuous.
            case ENTRADA_SALIDA -> t < 0.5f ? 2f * t * t : 1f - (float) Math.pow(-2f * t + 2f, 2) / 2f; // easeInOutQuad
        };
    }
}
