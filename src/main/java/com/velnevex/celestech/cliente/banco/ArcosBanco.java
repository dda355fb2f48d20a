package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Los arcos eléctricos del banco: relámpagos quebrados entre los flancos de cada bahía con celda.
 * El trazado se obtiene por desplazamiento de punto medio con la amplitud reducida en cada nivel,
 * de modo que quedan tramos quebrados en lugar de curvas suaves. Cada arco nace, arde y se apaga
 * en su propio ciclo.
 */
public final class ArcosBanco {

    private static final float P = 1 / 16f;
    private static final int TRAMOS = 16;

    /**
     * Una bahía con celda: la pose del hueso, la caja de la planta y la caja de la bahía
     * ({@code [xMin, yMin, zMin, xMax, yMax, zMax]}), el piso y el cuadrante.
     */
    public record Bahia(Matrix4f pose, float[] planta, float[] caja, int fila, int q) {}

    private ArcosBanco() {}

    /**
     * Dibuja los arcos de las bahías {@code vivas} con la pose guardada de cada una. Sólo hay
     * arcos mientras el banco no está en reposo: dos por cara al cargar, uno y más apagado en el
     * resto de estados.
     */
    public static void dibujar(BancoBE b, List<Bahia> vivas, VertexConsumer vc, float partialTick) {
        BancoBE.Estado est = b.estado();
        if (est == BancoBE.Estado.REPOSO || b.getLevel() == null) return;
        float t = RelojAnimacion.segundos(b.getLevel().getGameTime(), partialTick);
        float scale = 0.55f + 0.45f * LucesBanco.actividad(b);
        boolean cargando = est == BancoBE.Estado.CARGANDO;
        int arcos = cargando ? 2 : 1;            // fuera de la carga: uno solo
        if (!cargando) scale *= 0.7f;            // y más apagado

        // The block position's long is multiplied by a 64-bit odd constant so neighbouring banks
        // get well-spread seeds; each arc seed below mixes in floor, quadrant, face and arc index
        // so no two arcs in one bank share a cycle.
        long seedB = b.getBlockPos().asLong() * 0x9E3779B97F4A7C15L;
        for (Bahia bh : vivas) {
            float cx = (bh.planta[0] + bh.planta[3]) * 0.5f;
            float cz = (bh.planta[2] + bh.planta[5]) * 0.5f;
            float signX = Math.signum((bh.caja[0] + bh.caja[3]) * 0.5f - cx);
            float signZ = Math.signum((bh.caja[2] + bh.caja[5]) * 0.5f - cz);
            float yLo = bh.caja[1] + P * 1.2f, yHi = bh.caja[4] - P * 1.6f;

            for (int cara = 0; cara < 2; cara++) {
              for (int arco = 0; arco < arcos; arco++) {
                // Distinct small multipliers for fila, q, cara and arco keep the combined key
                // unique for the ranges used here, and the final multiply spreads it across all 64
                // bits before azar01 reads slices.
                long seed = seedB ^ (bh.fila * 1_000_003L + bh.q * 7919L + cara * 131L + arco * 17L)
                        * 7146057691288625177L;
                // Each arc gets its own cycle length between 0.38 and 0.52 seconds and its own
                // phase offset, read from different bit ranges of the same seed so they are
                // independent.
                float dur = 0.38f + 0.14f * azar01(seed, 20);
                float off = azar01(seed, 36);
                float ph = t / dur + off;
                // cyc counts whole cycles; loc in [0, 1) is the position inside the current one. A
                // new cyc gives a new Random below, so each flash has a fresh shape.
                int cyc = net.minecraft.util.Mth.floor(ph);
                float loc = ph - cyc;
                // Nace rápido, arde, se apaga lento.
                float env = Curvas.suave(loc / 0.10f) * (1f - Curvas.suave((loc - 0.45f) / 0.30f));
                // Envelope rises over the first 10% of the cycle and falls from 45% to 75%, so
                // arcs are dark for roughly the last quarter; those are skipped instead of drawn
                // invisible.
                if (env <= 0.01f) continue;
                arco(vc, bh, cara, signX, signZ, cx, cz, yLo, yHi, new Random(seed * 31 + cyc),
                        t, scale * env);
              }
            }
        }
    }

    /**
     * Un relámpago: un trazo quebrado por desplazamiento de punto medio, con un temblor en los
     * puntos interiores, a veces una rama lateral, y un disco de luz en cada extremo. Cada ciclo
     * recibe su propio {@link Random}, así que los arcos no bailan sincronizados entre sí.
     */
    private static void arco(VertexConsumer vc, Bahia bh, int cara, float sx, float sz, float cx, float cz,
            float yLo, float yHi, Random r, float t, float scale) {
        int n = TRAMOS;
        float span = yHi - yLo;
        // u0 lies in [0.04, 0.22] and u1 in [0.78, 0.96], so the arc always spans most of the
        // flank but never starts exactly at its ends.
        float u0 = 0.04f + 0.18f * r.nextFloat(), u1 = 0.96f - 0.18f * r.nextFloat();
        float y0 = Mth.lerp(0.15f + 0.7f * r.nextFloat(), yLo, yHi);
        // The far end may differ in height by up to ±22.5% of the span, clamped to stay inside the
        // bay.
        float y1 = Mth.clamp(y0 + (r.nextFloat() - 0.5f) * 0.45f * span, yLo, yHi);
        float[] uu = new float[n + 1], yy = new float[n + 1], dd = new float[n + 1];
        uu[0] = u0; yy[0] = y0; uu[n] = u1; yy[n] = y1;
        // TRAMOS must be a power of two so the recursive halving fills every index from 0 to n;
        // with 16 that is four levels of subdivision.
        dividir(uu, yy, dd, 0, n, 1.7f * P, r);

        float seed = r.nextFloat() * 10f;
        List<Vector3f> fleje = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            float ye = yy[i];
            // Los extremos quedan fijos; los puntos interiores tiemblan, más en el centro.
            float temb = (i == 0 || i == n) ? 0f
                    : Mth.sin(t * 11f + i * 1.3f + seed) * 0.22f * P * Mth.sin((float) Math.PI * i / n);
            fleje.add(punto(bh, cara, sx, sz, cx, cz, uu[i], ye + temb, dd[i]));
        }
        trazar(vc, fleje, scale);

        if (r.nextFloat() < 0.75f) {
            // n - 8 keeps the branch junction in [4, 11], away from both ends; TRAMOS must stay
            // above 8 or nextInt throws.
            int junta = 4 + r.nextInt(n - 8);
            float gran = (r.nextBoolean() ? 1 : -1) * (0.06f + 0.08f * r.nextFloat());
            float caida = (r.nextFloat() - 0.5f) * 0.5f * span;
            List<Vector3f> rebote = new ArrayList<>(6);
            for (int k = 0; k <= 5; k++) {
                float u = (float) k / 5;
                // Branch endpoints get no jitter so it starts exactly on the main arc.
                float esc = (k == 0 || k == 5) ? 0f : (r.nextFloat() - 0.5f) * 0.9f * P;
                rebote.add(punto(bh, cara, sx, sz, cx, cz,
                        uu[junta] + gran * u, Mth.clamp(yy[junta] + caida * u + esc, yLo, yHi), dd[junta]));
            }
            trazar(vc, rebote, scale * 0.55f);
        }

        // Un disco de luz en cada extremo del arco principal.
        java.util.List<Vector3f> muerdenPared = new java.util.ArrayList<>(2);
        muerdenPared.add(fleje.get(0));
        // The last point of the main arc; indexes fleje by TRAMOS, which equals n here.
        muerdenPared.add(fleje.get(TRAMOS));
        for (var codo : muerdenPared) {
            // Los ejes del disco salen de productos cruzados con el punto; si el punto es casi
            // paralelo a Y no hay eje válido y se omite el disco.
            Vector3f eje = new Vector3f(codo).cross(0f, 1f, 0f);
            // With the point nearly on the Y axis the cross product is near zero and cannot be
            // normalised.
            if (eje.lengthSquared() < 1e-8f) continue;
            eje.normalize();
            Vector3f pl = new Vector3f(codo).cross(eje).normalize();
            Luz.disco(vc, codo, eje, pl,
                    1.3f * P, 0.45f, 0.72f, 1.0f, 0.5f * scale);
        }
    }

    /** El trazo en tres pasadas: halo frío, cuerpo y alma blanca. */
    private static void trazar(VertexConsumer vc, List<Vector3f> f, float w) {
        // Widest, faintest pass first, then narrower and brighter ones, so the white core sits on
        // top.
        Luz.trazo(vc, f, 0.1f, 0.25f, 0.50f, 1.0f, 0.20f * w);
        Luz.trazo(vc, f, 0.034375f, 0.50f, 0.78f, 1.0f, 0.60f * w);
        Luz.trazo(vc, f, 0.01f, 0.92f, 0.97f, 1.0f, w);
    }

    private static void dividir(float[] u, float[] y, float[] d, int i, int j, float ampU, Random r) {
        // Stops when no index remains between i and j.
        if (j - i < 2) return;
        int m = (i + j) >>> 1;
        // Desplazamiento de punto medio: poco a lo largo del arco, la amplitud en altura y un
        // pequeño desvío de profundidad.
        u[m] = (u[i] + u[j]) * 0.5f + (r.nextFloat() - 0.5f) * 0.03f;
        y[m] = (y[i] + y[j]) * 0.5f + (r.nextFloat() - 0.5f) * 2.0f * ampU;
        d[m] = (d[i] + d[j]) * 0.5f + (r.nextFloat() - 0.5f) * 0.5f * P;
        // Height amplitude shrinks to 55% each level: 1.7, 0.935, 0.51, 0.28 pixels for four
        // levels.
        float amp = ampU * 0.55f;                // cada nivel salta menos
        dividir(u, y, d, i, m, amp, r);
        dividir(u, y, d, m, j, amp, r);
    }

    /** De coordenadas de la bahía ({@code u} a lo largo del flanco, {@code y} altura, {@code d}
     *  desvío de la cara) a coordenadas de MODELO por la pose. La cara 0 recorre X con el plano
     *  en Z; la cara 1 lo intercambia. */
    private static Vector3f punto(Bahia bh, int cara, float sx, float sz, float cx, float cz,
            float u, float y, float d) {
        // u maps along the flank from 1.9 to 10.3 model pixels; 0.5 gives 6.1 pixels.
        float la = Mth.lerp(u, 1.9f, 10.3f) * P;
        float v = (0.7875f + d) * 1f;               // plano de la cara, con su desvío
        Vector3f p = cara == 0 ? new Vector3f(cx + sx * la, y, cz + sz * v)
                               : new Vector3f(cx + sx * v, y, cz + sz * la);
        return bh.pose.transformPosition(p);
    }

    /** Un azar independiente por campo sacado de un mismo long, sin tocar el estado del Random. */
    private static float azar01(long semilla, int desde) {
        // Takes 16 bits starting at bit desde, giving a value in [0, 1) with 1/65536 steps.
        return ((semilla >>> desde) & 0xFFFFL) / 65536f;
    }

}
