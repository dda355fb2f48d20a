/*
 * Paints a rocket module's plating as horizontal bands of paso pixels, bottom to top, through any
 * Rect callback. Each band samples the module radius at its centre height and is drawn as steel,
 * as a cyan outline, or not at all. dibujar picks each band from a single progress value;
 * dibujarPiezas picks it from which axial pieces of a GuionFabricacion cover that height at time
 * tg. Both then overlay a bright seam with pseudo-random sparks at the active joint. escala and
 * fila turn model heights into screen pixels for both.
 */
package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.FaseFabricacion;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.PiezasCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;

import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Dibujo de la chapa de un módulo en construcción, fila a fila, sobre
 * cualquier superficie que sepa pintar rectángulos.
 */
public final class SiluetaParte {
    private SiluetaParte() {}

    private static final int    METAL       = 0xFF8E9BA8;
    private static final int    METAL_LUZ   = 0xFFC0CAD4;
    private static final int    METAL_SOMBRA = 0xFF566170;
    private static final int    NARANJA     = 0xFFFF8A1F;   // costura en curso
    private static final int    FRENTE      = 0xFFFFE3A8;   // punta en vivo
    private static final int    CIAN        = 0xFF7FD6FF;   // chapa prevista

    /** El radio sin escala más ancho de la chapa, nunca menor que 1. */
    static float radioMaximo(int m) {
        float r = 0f;
        for (int i = 0; i < GeometriaAstillero.muestras(m); i++) {
            r = Math.max(r, GeometriaAstillero.radioMuestra(m, i));
        }
        // The floor of 1 keeps the division in escala finite when every sampled radius is zero.
        return Math.max(1f, r);
    }

    /**
     * Escala px/bloque que hace caber la chapa: la menor entre la que llena
     * el alto y la que limita el radio máximo a {@code maxMedio}.
     */
    public static float escala(int m, float alto, float maxMedio) {
        // Example: altoModulo 100 with alto 200 gives 2, and maxMedio 30 over a radius of 20 gives
        // 1.5, so 1.5 is returned and the plating is narrower than it could be tall.
        return Math.min(alto / (float) GeometriaAstillero.altoModulo(m),
                maxMedio / radioMaximo(m));
    }

    /** Altura en pantalla de una cota del cohete (en px del modelo). */
    static float fila(int m, double yCohete, float yBase, float escala) {
        // Screen y grows downward, so a height 10 model units above the module base with escala 2
        // lands 20 px above yBase.
        return yBase - (float) (yCohete - FaseMontaje.baseModuloPx(m)) * escala;
    }

    /**
     * Dibuja la chapa según el progreso {@code p}: acero con luz, sombra y
     * estrías desde el frente hacia arriba (o entera si está acabada),
     * holograma cian por debajo, y la costura en curso con chispas.
     */
    public static void dibujar(Rect r, int m, float p, float cx, float yBase, float escala,
                               float paso, float t, float tono) {
        // Only the three steel shades follow tono; the cyan and orange colours stay at full
        // brightness.
        final int metal = oscurecer(METAL, tono);
        final int metalLuz = oscurecer(METAL_LUZ, tono);
        final int metalSombra = oscurecer(METAL_SOMBRA, tono);
        final double base = FaseMontaje.baseModuloPx(m);
        final double cima = FaseMontaje.cimaModuloPx(m);
        final float alto = (float) (cima - base) * escala;
        final double frente = FaseFabricacion.frentePx(m, p);
        final boolean acabado = p >= 0.94;
        final boolean holo = p > 0f;
        final float luz = FaseFabricacion.holo(p);

        // The count rounds up so the top band may overshoot the module: alto 50 with paso 4 gives
        // 13 bands, the last ending at 52 px.
        int filas = (int) Math.ceil(alto / paso);
        for (int i = 0; i < filas; i++) {
            float dy = i * paso;
            // Each band is sampled at its middle, converted back to model units: band 0 with paso
            // 4 and escala 2 samples base + 1.
            double yc = base + (dy + paso / 2f) / escala;
            float rad = GeometriaAstillero.radio(m, yc) * escala;
            float y1 = yBase - dy;
            float y0 = y1 - paso;
            // Bands at or above the front are steel; the rest are outlined only when p is above
            // zero.
            boolean solido = acabado || yc >= frente;
            if (solido) {
                r.rect(cx - rad, y0, cx + rad, y1, metal);
                // The highlight covers the outer 55% of the left half, and the shadow below covers
                // the outer 45% of the right half.
                r.rect(cx - rad, y0, cx - rad * 0.45f, y1, metalLuz);
                r.rect(cx + rad * 0.55f, y0, cx + rad, y1, metalSombra);
                // Steps of 3 model units are numbered from the base, and every seventh step gets
                // an orange stripe, so offsets 0 to 3 and 21 to 24 are striped. Bands of radius 2
                // px or less get no stripe.
                if ((int) ((yc - base) / 3.0) % 7 == 0 && rad > 2f) {
                    r.rect(cx - rad, y0, cx + rad, y1, 0xCCFF8A1F);
                }
            } else if (holo) {
                // chapa aún por fabricar: holograma con barrido
                int fondo = alfa(CIAN, (int) (38f * luz));
                int borde = alfa(CIAN, (int) (190f * luz));
                r.rect(cx - rad, y0, cx + rad, y1, fondo);
                // The outline is never thinner than 0.6 px, even for very small paso.
                float b = Math.max(0.6f, paso * 0.9f);
                r.rect(cx - rad, y0, cx - rad + b, y1, borde);
                r.rect(cx + rad - b, y0, cx + rad, y1, borde);
                // floorMod keeps the pattern valid for negative values. Every fifth band glows,
                // and the pattern shifts one band per sixth of a unit of t.
                if (Math.floorMod(i + (int) (t * 6f), 5) == 0) {
                    r.rect(cx - rad, y0, cx + rad, y1, alfa(CIAN, (int) (70f * luz)));
                }
            }
        }

        int pieza = FaseFabricacion.tramoEnCurso(m, p);
        // The seam is drawn only while some section is in progress and costura reports a
        // non-negative value.
        if (pieza >= 0 && FaseFabricacion.costura(m, p) >= 0f) {
            double junta = FaseFabricacion.frenteTramoPx(m, pieza, p);
            float yf = fila(m, junta, yBase, escala);
            // The seam radius is read 2 units below the joint and widened by two bands on each
            // side.
            float rad = GeometriaAstillero.radio(m, junta - 2.0) * escala + paso * 2f;
            r.rect(cx - rad, yf - paso * 3f, cx + rad, yf + paso * 3f, alfa(NARANJA, 60));
            r.rect(cx - rad, yf - paso * 1.2f, cx + rad, yf + paso * 1.2f, alfa(NARANJA, 150));
            r.rect(cx - rad, yf - paso * 0.5f, cx + rad, yf + paso * 0.5f, FRENTE);

            // Sparks keep the same places for a tenth of a unit of t, then jump to new ones.
            long semilla = (long) (t * 10f);
            for (int s = 0; s < 6; s++) {
                float h = hash(semilla, s);
                float lado = hash(semilla, s + 17) < 0.5f ? -1f : 1f;
                // With h in [0, 1), the offset runs from one band inside the radius to seven bands
                // beyond it.
                float dx = rad + (h * 4f - 0.5f) * paso * 2f;
                // The offset spans -2.4 to 3.6 bands and is subtracted from yf, so most sparks fly
                // above the seam.
                float dy = (hash(semilla, s + 31) - 0.4f) * paso * 6f;
                r.rect(cx + lado * dx - paso * 0.5f, yf - dy - paso * 0.5f,
                        cx + lado * dx + paso * 0.5f, yf - dy + paso * 0.5f,
                        hash(semilla, s + 5) < 0.4f ? FRENTE : NARANJA);
            }
        }
    }

    /** Como el otro, pero leyendo el estado de las piezas del guion. */
    public static void dibujarPiezas(Rect r, int m, GuionFabricacion g, double tg,
            float cx, float yBase, float escala, float paso, float t, float tono) {
        final int metal = oscurecer(METAL, tono);
        final int metalLuz = oscurecer(METAL_LUZ, tono);
        final int metalSombra = oscurecer(METAL_SOMBRA, tono);
        final double base = FaseMontaje.baseModuloPx(m);
        final double cima = FaseMontaje.cimaModuloPx(m);

        int filas = (int) Math.ceil((float) (cima - base) * escala / paso);
        int guia = g.guia(tg);

        for (int i = 0; i < filas; i++) {
            float dy = i * paso;
            double yc = base + (dy + paso / 2f) / escala;
            float rad = GeometriaAstillero.radio(m, yc) * escala;
            float y1 = yBase - dy;
            float y0 = y1 - paso;

            boolean solido = false, enGuia = false;
            // A band is steel if any axial piece covering it is seated; the guide outline shows
            // only when none is. Non-axial pieces never affect bands, and both bounds are
            // inclusive.
            for (int k = 0; k < g.piezas.size(); k++) {
                var pz = g.piezas.get(k);
                if (!pz.axial() || yc < pz.yBase() || yc > pz.yCima()) continue;
                if (g.estado(k, tg) == GuionFabricacion.Estado.SENTADA) solido = true;
                else if (k == guia) enGuia = true;
            }
            if (solido) {
                r.rect(cx - rad, y0, cx + rad, y1, metal);
                r.rect(cx - rad, y0, cx - rad * 0.45f, y1, metalLuz);
                r.rect(cx + rad * 0.55f, y0, cx + rad, y1, metalSombra);
                if ((int) ((yc - base) / 3.0) % 7 == 0 && rad > 2f) {
                    r.rect(cx - rad, y0, cx + rad, y1, 0xCCFF8A1F);
                }
            } else if (enGuia) {
                float b = Math.max(0.6f, paso * 0.9f);
                r.rect(cx - rad, y0, cx - rad + b, y1, alfa(CIAN, 170));
                r.rect(cx + rad - b, y0, cx + rad, y1, alfa(CIAN, 170));
                if (Math.floorMod(i + (int) (t * 6f), 5) == 0) {
                    r.rect(cx - rad, y0, cx + rad, y1, alfa(CIAN, 40));
                }
            }
        }

        // Returns without a seam when there is no phase, the phase has no piece, or its key is not
        // one of the five joining operations.
        var fase = g.fase(tg);
        if (fase == null || fase.pieza() < 0
                || !Set.of("puntea", "suelda", "costura", "bisagras",
                        "atornilla").contains(fase.clave())) return;
        var pz = g.piezas.get(fase.pieza());
        double junta = pz.juntaY();
        float yf = fila(m, junta, yBase, escala);
        float rad = GeometriaAstillero.radio(m, junta - 2.0) * escala + paso * 2f;
        r.rect(cx - rad, yf - paso * 1.2f, cx + rad, yf + paso * 1.2f, alfa(NARANJA, 150));
        r.rect(cx - rad, yf - paso * 0.5f, cx + rad, yf + paso * 0.5f, FRENTE);
        long semilla = (long) (t * 10f);
        for (int s = 0; s < 4; s++) {
            float h = hash(semilla, s);
            float lado = hash(semilla, s + 17) < 0.5f ? -1f : 1f;
            float dx = rad + (h * 4f - 0.5f) * paso * 2f;
            float dy = (hash(semilla, s + 31) - 0.4f) * paso * 6f;
            r.rect(cx + lado * dx - paso * 0.5f, yf - dy - paso * 0.5f,
                    cx + lado * dx + paso * 0.5f, yf - dy + paso * 0.5f, NARANJA);
        }
    }

    /**
     * Mixes the seed and index into a deterministic value in [0, 1): the low 24 bits divided by
     * 2^24. Equal inputs always give the same spark.
     */
    static float hash(long semilla, int indice) {
        long h = semilla * 0x9E3779B97F4A7C15L + indice * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** Escala los canales RGB por {@code k} sin tocar el alfa. */
    private static int oscurecer(int argb, float k) {
        // Channels are clamped after scaling, so k above 1 brightens up to 255. For example, 200
        // with k 0.5 becomes 100.
        int r = Math.round(((argb >> 16) & 0xFF) * k);
        int g = Math.round(((argb >> 8) & 0xFF) * k);
        int b = Math.round((argb & 0xFF) * k);
        return (argb & 0xFF000000)
                | (Mth.clamp(r, 0, 255) << 16)
                | (Mth.clamp(g, 0, 255) << 8)
                | Mth.clamp(b, 0, 255);
    }

    private static int alfa(int argb, int valor) {
        // Replaces the alpha and clamps it to 0 to 255, so luz 0.5 gives the band fill an alpha of
        // 19.
        return (Mth.clamp(valor, 0, 255) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Receives the corners and an ARGB colour for each filled rectangle, with y0 above y1 on
     * screen.
     */
    public interface Rect {
        void rect(float x0, float y0, float x1, float y1, int argb);
    }
}
