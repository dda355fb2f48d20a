package com.velnevex.celestech.cliente.camara;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.util.Curvas;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Retícula, cintas y accesorios, capa de cine (CRT, polvo, viñeta, grano) y secuencia de
 * encendido. Todo el color parte de los de la óptica.
 */
public final class HudCamara {
    private static final float[] PASOS = {0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 15f, 30f, 45f};

    /** Motas de polvo fijas (x, y relativos al cuadro, radio, opacidad): siempre las mismas. */
    private static final float[][] POLVO = polvo();

    private static final RandomSource GRANO = RandomSource.create();

    private static final float IMAGEN = 1.75f;
    private static final float ENCENDER = 0.45f;
    private static final float AYUDA = 7f;

    private HudCamara() {}

    private static float[][] polvo() {
        RandomSource r = RandomSource.create(42);
        float[][] p = new float[9][];
        for (int i = 0; i < p.length; i++) {
            p[i] = new float[] {0.15f + 0.7f * r.nextFloat(), 0.12f + 0.76f * r.nextFloat(),
                2f + 7f * r.nextFloat(), 0.03f + 0.05f * r.nextFloat()};
        }
        return p;
    }

    /** Radio de la abertura circular de la imagen. */
    public static float radio(Fotograma f) {
        return Math.max(f.alto() * 0.52f, f.ancho() * 0.40f);
    }

    /** Segundos de la secuencia: durante la entrada, escalados desde su progreso. */
    private static float segundos(Fotograma f) {
        // During entry the 0→1 progress is scaled to 0→2.4 s, so a value of 0.5 reads as 1.2 s.
        // Once entry reaches 1 the real time takes over, and it continues from 2.4 s in the same
        // units.
        return f.entrada() < 1f ? f.entrada() * 2.4f : f.tiempo();
    }

    /**
     * 0→1: qué tan "encendida" está ya la imagen. La retícula y los accesorios nacen de la
     * oscuridad con un pop breve, después de que la imagen empieza a abrirse.
     */
    public static float encendido(Fotograma f) {
        // Returns 0 until the sequence passes IMAGEN + 0.2 = 1.95 s, then ramps linearly and
        // reaches 1 at 2.4 s (0.45 s later). Outside the entry sequence, segundos is the frame's
        // own time, so this stays at 1 once the camera is running.
        return Mth.clamp((segundos(f) - IMAGEN - 0.2f) / ENCENDER, 0f, 1f);
    }

    public static void dibujar(GuiGraphics g, Optica optica, Fotograma f) {
        float w = f.ancho();
        float h = f.alto();
        float cx = w / 2f;
        float cy = h / 2f;
        float luz = encendido(f);

        optica(g, f, cx, cy); // máscara + CRT: siempre, es la imagen misma.
        if (luz > 0f) {
            float[] vel = optica.velocidades();
            g.pose().pushPose();
            g.pose().translate(Mth.clamp(vel[0] * 0.5f, -5f, 5f), Mth.clamp(vel[1] * 0.5f, -5f, 5f), 0f);
            int c = optica.color();
            int c2 = optica.colorSecundario();
            cintaAcimut(g, f, c, luz);
            escalaAltura(g, f, c, luz);
            orden(g, optica, f, c2, luz);
            objetivo(g, optica, f, c, c2, luz);
            anilloFijado(g, optica, f, c, c2, luz);
            esquinas(g, optica, f, c, c2, luz);
            optica.dibujarHud(g, f);
            g.pose().popPose();
        }

        if (f.entrada() < 1f) {
            arranque(g, optica, f);
        }
        g.flush();
    }

    /** Máscara circular, viñeta, CRT, polvo y grano. */
    private static void optica(GuiGraphics g, Fotograma f, float cx, float cy) {
        float w = f.ancho();
        float h = f.alto();
        float r = radio(f);
        float lejos = Mth.sqrt(w * w + h * h);
        float p = Pincel.px();

        // Bisel: el contorno de la abertura.
        Pincel.corona(g, cx, cy, r * 0.55f, r * 0.9f, 0, 0x55000000);
        Pincel.corona(g, cx, cy, r * 0.9f, r, 0x55000000, 0xF0000000);
        Pincel.corona(g, cx, cy, r, lejos, 0xF0000000, 0xFF000000);
        // Ocular tallado + borde de cristal.
        Pincel.arco(g, cx, cy, r * 0.965f, 0, 6.2831855f, 2f * p, 0x203060FF);
        Pincel.arco(g, cx, cy, r * 0.985f, 0, 6.2831855f, 2f * p, 0x24FF4020);

        // Polvo en el cristal: pocas motas, veladas.
        for (float[] d : POLVO) {
            Pincel.disco(g, w * d[0], h * d[1], d[2], Pincel.alfa(0x10141A, d[3]), 0);
        }
        // CRT: bandas horizontales oscuras + grano muy tenue.
        for (float y = 0; y < h; y += p * 3f) {
            Pincel.rect(g, 0, y, w, y + p, 0x0C000000);
        }
        for (int i = 0; i < 140; i++) {
            float x = GRANO.nextFloat() * w;
            float y = GRANO.nextFloat() * h;
            Pincel.rect(g, x, y, x + p, y + p,
                Pincel.alfa(GRANO.nextBoolean() ? 0xFFFFFF : 0x000000, 0.06f + 0.1f * GRANO.nextFloat()));
        }
    }

    /**
     * Secuencia de encendido: línea blanca que se abre desde el centro → fondo negro con bandas
     * y ruido que se desvanece → readout (nombre, comprobaciones con sus barras, progreso y %)
     * → aviso de en línea.
     */
    public static void arranque(GuiGraphics g, Optica optica, Fotograma f) {
        Font font = Minecraft.getInstance().font;
        float w = f.ancho();
        float h = f.alto();
        float s = f.entrada() * 2.4f;
        float p = Pincel.px();
        int c = optica.color();

        // Cobertura negra: se funde entre 1.75 s y 2.25 s, para que nada asome antes.
        float tapa = 1f - Mth.clamp((s - IMAGEN) / 0.5f, 0f, 1f);
        if (tapa > 0f) {
            Pincel.rect(g, 0, 0, w, h, Pincel.alfa(0x050607, tapa));
            // Seeding with s·30 keeps the noise the same within each 1/30 of a sequence second, so
            // it changes in steps instead of every frame.
            RandomSource r = RandomSource.create((long) (s * 30f));
            // Bandas horizontales al azar: más y más altas a partir de 1.75 s.
            int bandas = s < IMAGEN ? 6 : 18;
            for (int i = 0; i < bandas; i++) {
                float y = r.nextFloat() * h;
                float alto = 1f + r.nextFloat() * (s < IMAGEN ? 2 : 9);
                Pincel.rect(g, 0, y, w, y + alto,
                    Pincel.alfa(0xFFFFFF, (0.03f + 0.07f * r.nextFloat()) * tapa));
            }
            for (int i = 0; i < 260; i++) {
                float x = r.nextFloat() * w;
                float y = r.nextFloat() * h;
                Pincel.rect(g, x, y, x + 2f * p, y + 2f * p, Pincel.alfa(0xFFFFFF, 0.12f * r.nextFloat() * tapa));
            }
        }

        // Apertura: línea blanca que se abre desde el centro.
        if (s < 0.3f) {
            float k = s / 0.30f;
            float ancho = w * Mth.clamp(k * 1.6f, 0f, 1f);
            float alto = Mth.clamp((k - 0.5f) * 2f, 0f, 1f) * 6f + 2f * p;
            Pincel.rect(g, w / 2f - ancho / 2f, h / 2f - alto / 2f, w / 2f + ancho / 2f, h / 2f + alto / 2f,
                Pincel.alfa(0xFFFFFF, 0.9f * (1f - k * 0.6f)));
            // For the first 0.3 s only the opening line is drawn over the cover. The readout and
            // the online notice start after it.
            return;
        }

        // Readout sobre la negrura; se desvanece a partir de s = 1.95.
        float textos = 1f - Mth.clamp((s - IMAGEN - 0.2f) / 0.30f, 0f, 1f);
        if (textos > 0f) {
            List<Component> partes = optica.comprobaciones();
            float x0 = w / 2f - 120f;
            float y0 = h / 2f - 20f - partes.size() * 6f;
            g.drawString(font, optica.nombre(), (int) x0, (int) y0 - 26, Pincel.alfa(c, textos), false);
            g.drawString(font, Component.translatable("hud.celestech.camara.arranque.iniciando"),
                (int) x0, (int) y0 - 14, Pincel.alfa(0xFFFFFF, 0.85f * textos), false);
            Pincel.rect(g, x0, y0 - 3f, x0 + 240f, y0 - 3f + p, Pincel.alfa(c, 0.5f * textos));

            for (int i = 0; i < partes.size(); i++) {
                // Each check appears 0.2 s after the previous one, starting at 0.4 s. Because the
                // list is ordered, the loop can break at the first check that has not appeared
                // yet.
                float aparece = 0.4f + i * 0.2f;
                if (s < aparece) break;
                float y = y0 + 4f + i * 12f;
                String nombre = partes.get(i).getString();
                g.drawString(font, "> " + nombre, (int) x0, (int) y, Pincel.alfa(0xD8DCE2, textos), false);
                // Barra que se llena de izquierda a derecha al entrar el componente.
                float hecho = Mth.clamp((s - aparece) / 0.16f, 0f, 1f);
                float xp0 = x0 + font.width("> " + nombre) + 4f;
                float xp1 = x0 + 214f;
                for (float x = xp0; x < xp0 + (xp1 - xp0) * hecho; x += 4f) {
                    Pincel.rect(g, x, y + 6f, x + 2f * p, y + 6f + 2f * p, Pincel.alfa(0x8A919C, textos));
                }
                if (hecho >= 1f) {
                    g.drawString(font, "OK", (int) (x0 + 240f - font.width("OK")), (int) y,
                        Pincel.alfa(c, textos), false);
                }
            }
            // Barra total con el progreso y su porcentaje.
            float prog = Mth.clamp((s - 0.35f) / 1.30f, 0f, 1f);
            float yb = y0 + 10f + partes.size() * 12f;
            Pincel.rect(g, x0, yb, x0 + 240f, yb + 3f, Pincel.alfa(0x22262C, textos));
            Pincel.rect(g, x0, yb, x0 + 240f * prog, yb + 3f, Pincel.alfa(c, textos));
            String pct = Math.round(prog * 100f) + "%";
            g.drawString(font, pct, (int) (x0 + 240f - font.width(pct)), (int) yb + 6,
                Pincel.alfa(0x8A919C, textos), false);
        }

        // Aviso de en línea: aparece y se desvanece.
        if (s > 1.8f) {
            // k goes from 0 to 1 between 1.8 s and about 2.4 s. The alpha rises over the first
            // quarter, falls over the last third, and is 0 outside that range.
            float k = (s - IMAGEN - 0.05f) / 0.6000001f;
            float a = Mth.clamp(k * 4f, 0f, 1f) * Mth.clamp((1f - k) * 3f, 0f, 1f);
            texto(g, font, Component.translatable("hud.celestech.camara.arranque.en_linea").getString(),
                w / 2f, h / 2f + 30f, Pincel.alfa(c, a), true);
        }
    }

    /**
     * Corte de imagen: ruido y una línea que se cierra en el centro.
     * {@code k} va de 0 a 1.
     */
    public static void corte(GuiGraphics g, float k) {
        float w = g.guiWidth();
        float h = g.guiHeight();
        float p = Pincel.px();
        // As in the startup, the noise is fixed for each step of k·40. If k is 1, the alpha a is 0
        // and only the thin line of minimum height 2·px remains.
        RandomSource r = RandomSource.create((long) (k * 40f));
        float a = 1f - k;
        Pincel.rect(g, 0, 0, w, h, Pincel.alfa(0x050607, 0.75f * a));
        for (int i = 0; i < 300; i++) {
            float x = r.nextFloat() * w;
            float y = r.nextFloat() * h;
            Pincel.rect(g, x, y, x + 2f * p, y + 2f * p, Pincel.alfa(0xFFFFFF, 0.25f * r.nextFloat() * a));
        }
        float alto = Math.max(2f * p, 8f * (1f - k));
        // The width shrinks quadratically, so the line closes slowly at first and fast at the end.
        // At k = 0.5 it is still 75% of the width.
        float ancho = w * (1f - k * k);
        Pincel.rect(g, w / 2f - ancho / 2f, h / 2f - alto / 2f, w / 2f + ancho / 2f, h / 2f + alto / 2f,
            Pincel.alfa(0xFFFFFF, 0.6f * a));
        g.flush();
    }

    // ---- Cinta de acimut y escala de altura ----

    /** Menor paso de la lista que deja al menos {@code minimo} px entre marcas; si no, 90°. */
    private static float paso(float pixPorGrado, float minimo) {
        for (float s : PASOS) {
            if (s * pixPorGrado >= minimo) return s;
        }
        return 90f;
    }

    /** Cinta de acimut: se desliza bajo el centro y se funde hacia los flancos. */
    private static void cintaAcimut(GuiGraphics g, Fotograma f, int c, float luz) {
        Font font = Minecraft.getInstance().font;
        Vec3 centro = f.centro();
        float az = Cielo.acimut(centro);
        float alt = Cielo.altura(centro);
        // Horizontally, one degree of azimuth shrinks by cos(altitude). The 0.08 floor (about
        // 85.4°) keeps the scale from collapsing near the zenith.
        float ppd = f.pixelesPorGrado() * Math.max(0.08f, Mth.cos(alt * Mth.DEG_TO_RAD));
        float cx = f.ancho() / 2;
        float y = 16f;
        float mitad = Math.min(130f, f.ancho() * 0.17f);
        float p = Pincel.px();
        float s = paso(ppd, 8f);
        // Sets which ticks are major. Steps below 1° and from 1° to 2° label every 5 steps, 5° and
        // 10° label every 2, and 15° or more label every step. For example, a 0.5° step gives
        // labels every 2.5°.
        float etiqueta = s * (s < 1f ? 5 : s >= 15f ? 1 : s >= 5f ? 2 : 5);

        // Riel que se funde hacia los flancos.
        Pincel.rectH(g, cx - mitad, y + 9f, cx, y + 9f + p, Pincel.alfa(c, 0f), Pincel.alfa(c, 0.6f * luz));
        Pincel.rectH(g, cx, y + 9f, cx + mitad, y + 9f + p, Pincel.alfa(c, 0.6f * luz), Pincel.alfa(c, 0f));

        // The loop starts on the multiple of the step just below the left edge, so ticks stay
        // aligned with the multiples as the camera turns.
        float desde = (float) Math.floor((az - mitad / ppd) / s) * s;
        float ultimo = -1e9f;
        for (float a = desde; a <= az + mitad / ppd; a += s) {
            float x = cx + (a - az) * ppd;
            float borde = 1f - Mth.clamp((Math.abs(x - cx) - mitad * 0.6f) / (mitad * 0.4f), 0f, 1f);
            boolean mayor = esMultiplo(a, etiqueta);
            Pincel.rect(g, x - p / 2f, y + (mayor ? 3 : 6), x + p / 2f, y + 9f,
                Pincel.alfa(c, (mayor ? 0.9f : 0.5f) * borde * luz));
            // Labels are skipped near the center, where the heading reading sits, and when they
            // fall less than 26 px from the previous label, so they do not overlap.
            if (mayor && borde > 0.05f && x - ultimo > 26f && Math.abs(x - cx) > 14f) {
                // Tick angles can fall outside 0–360 because the loop works around the raw
                // azimuth. They are normalized before labeling.
                float v = Mth.positiveModulo(a, 360f);
                // Múltiplos de 45°: rumbo cardinal en blanco; el resto, grados en el color de la óptica.
                String txt = esMultiplo(v, 45f) ? PuntosCardinales.rumbo(Math.round(v / 45f)) : formato(v, s);
                texto(g, font, txt, x, y - 7f, Pincel.alfa(esMultiplo(v, 45f) ? 0xFFFFFF : c, borde * luz), true);
                ultimo = x;
            }
        }
        // Marcador de rumbo exacto (lo fijo) + lectura.
        Pincel.quad(g, cx, y + 10f, Pincel.alfa(0xFFFFFF, luz), cx - 3.5f, y + 15f, Pincel.alfa(0xFFFFFF, luz),
            cx + 3.5f, y + 15f, Pincel.alfa(0xFFFFFF, luz), cx, y + 10f, Pincel.alfa(0xFFFFFF, luz));
        texto(g, font, String.format(Locale.ROOT, "%05.1f°", az), cx, y + 18f, Pincel.alfa(0xFFFFFF, 0.95f * luz), true);
    }

    /** Escala de altura a la derecha del centro; las marcas bajo el horizonte, en rojo. */
    private static void escalaAltura(GuiGraphics g, Fotograma f, int c, float luz) {
        Font font = Minecraft.getInstance().font;
        float alt = Cielo.altura(f.centro());
        float ppd = f.pixelesPorGrado();
        // Placed at 0.8 of the aperture radius, but never closer than 54 px to the right edge.
        float x = f.ancho() / 2 + Math.min(radio(f) * 0.8f, f.ancho() / 2 - 54);
        float cy = f.alto() / 2;
        float mitad = Math.min(100f, f.alto() * 0.28f);
        float p = Pincel.px();
        float s = paso(ppd, 8f);
        float etiqueta = s * (s < 1f ? 5 : s >= 15f ? 1 : s >= 5f ? 2 : 5);

        // Riel vertical que se funde arriba y abajo.
        Pincel.rectV(g, x, cy - mitad, x + p, cy, Pincel.alfa(c, 0f), Pincel.alfa(c, 0.6f * luz));
        Pincel.rectV(g, x, cy, x + p, cy + mitad, Pincel.alfa(c, 0.6f * luz), Pincel.alfa(c, 0f));

        float desde = (float) Math.floor((alt - mitad / ppd) / s) * s;
        for (float a = desde; a <= alt + mitad / ppd; a += s) {
            // Altitudes outside ±90° do not exist, so no tick is drawn even if the range shown
            // goes past them.
            if (a < -90f || a > 90f) continue;
            float y = cy - (a - alt) * ppd;
            float borde = 1f - Mth.clamp((Math.abs(y - cy) - mitad * 0.6f) / (mitad * 0.4f), 0f, 1f);
            boolean mayor = esMultiplo(a, etiqueta);
            Pincel.rect(g, x - (mayor ? 6 : 3), y - p / 2f, x, y + p / 2f,
                Pincel.alfa(a < 0f ? 0xFF5A4A : c, (mayor ? 0.9f : 0.5f) * borde * luz));
            if (mayor && borde > 0.05f && Math.abs(y - cy) > 9f) {
                String txt = formato(a, s);
                texto(g, font, txt, x - 9f - font.width(txt) / 2f, y - 3.5f, Pincel.alfa(c, borde * luz), true);
            }
        }
        // Flecha de lectura + altura exacta.
        Pincel.quad(g, x + 1f, cy, Pincel.alfa(0xFFFFFF, luz), x + 6f, cy - 3.5f, Pincel.alfa(0xFFFFFF, luz),
            x + 6f, cy + 3.5f, Pincel.alfa(0xFFFFFF, luz), x + 1f, cy, Pincel.alfa(0xFFFFFF, luz));
        String lectura = String.format(Locale.ROOT, "%+.1f°", alt);
        texto(g, font, lectura, x + 9f + font.width(lectura) / 2f, cy - 3.5f, Pincel.alfa(0xFFFFFF, 0.95f * luz), true);
    }

    private static boolean esMultiplo(float v, float m) {
        float k = v / m;
        // The 1e-3 tolerance absorbs the float error that builds up from adding the step again and
        // again in the loops.
        return Math.abs(k - Math.round(k)) < 1e-3f;
    }

    private static String formato(float v, float paso) {
        return paso < 1f ? String.format(Locale.ROOT, "%.1f", v) : String.valueOf(Math.round(v));
    }

    // ---- Orden, objetivo, fijado, esquinas ----

    private static void orden(GuiGraphics g, Optica optica, Fotograma f, int c2, float luz) {
        if (!optica.sigueLaOrden()) return;
        float[] q = f.proyectar(optica.direccionDe(f.orden()[0], f.orden()[1]));
        if (!f.dentro(q, 10f)) return;
        float cx = f.ancho() / 2;
        float cy = f.alto() / 2;
        // Within 2.5 px of the center the marker is hidden, so it does not cover the reticle.
        if (Mth.sqrt(Curvas.sq(q[0] - cx) + Curvas.sq(q[1] - cy)) < 2.5f) return; // ya estás alineado
        Pincel.arco(g, q[0], q[1], 3.5f, 0, 6.2831855f, Pincel.px() * 1.5f, Pincel.alfa(c2, 0.7f * luz));
    }

    private static void objetivo(GuiGraphics g, Optica optica, Fotograma f, int c, int c2, float luz) {
        Vec3 obj = optica.objetivo(f.pt());
        if (obj == null) return;
        Font font = Minecraft.getInstance().font;
        float[] q = f.proyectar(obj);
        float error = f.angulo(obj);
        float cx = f.ancho() / 2;
        float cy = f.alto() / 2;
        String nombre = optica.etiquetaObjetivo();
        String grados = error < 10f ? String.format(Locale.ROOT, "%.1f°", error)
            : String.format(Locale.ROOT, "%.0f°", error);

        if (f.dentro(q, 26f)) {
            // En imagen: diamante que gira más despacio y se encoge al acercarse, con etiqueta.
            float cerca = Mth.clamp(1f - error / 3f, 0f, 1f);
            float r = Mth.lerp(cerca, 11f, 7f);
            g.pose().pushPose();
            g.pose().translate(q[0], q[1], 0f);
            g.pose().mulPose(Axis.ZP.rotation(f.tiempo() * 0.6f * (1f - cerca)));
            Pincel.rombo(g, 0f, 0f, r, Pincel.px() * 1.6f, Pincel.alfa(c, luz));
            g.pose().popPose();
            // Cerca del centro la etiqueta se aparta y el error no se muestra.
            boolean centrado = Mth.sqrt(Curvas.sq(q[0] - cx) + Curvas.sq(q[1] - cy)) < 34f;
            if (nombre != null) {
                texto(g, font, nombre, q[0] + (centrado ? 30 : 0), q[1] - r - 12f, Pincel.alfa(0xFFFFFF, 0.9f * luz), true);
            }
            if (!centrado && error > 0.3f) {
                texto(g, font, grados, q[0], q[1] + r + 4f, Pincel.alfa(c, luz), true);
            }
            return;
        }

        // Fuera de imagen: flecha en el borde apuntando hacia dónde girar, con el error al lado.
        // Si queda detrás (q[2] <= 0), la proyección se toma tal cual como dirección.
        float dx = q[2] > 0 ? q[0] - cx : q[0];
        float dy = q[2] > 0 ? q[1] - cy : q[1];
        float l = Mth.sqrt(dx * dx + dy * dy);
        if (l < 1e-4f) return;
        dx /= l;
        dy /= l;
        // The arrow sits inside both the aperture and the screen, whichever circle is smaller.
        float r = Math.min(radio(f) * 0.72f, Math.min(cx, cy) * 0.78f);
        float ax = cx + dx * r;
        float ay = cy + dy * r;
        float pulso = 0.7f + 0.3f * Mth.sin(f.tiempo() * 5f);
        float nx = -dy;
        float ny = dx;
        Pincel.quad(g, ax + dx * 9f, ay + dy * 9f, Pincel.alfa(c, luz * pulso),
            ax + nx * 6f, ay + ny * 6f, Pincel.alfa(c, 0.2f * luz),
            ax - nx * 6f, ay - ny * 6f, Pincel.alfa(c, 0.2f * luz),
            ax + dx * 9f, ay + dy * 9f, Pincel.alfa(c, luz * pulso));
        Pincel.linea(g, ax + nx * 6f, ay + ny * 6f, ax + dx * 9f, ay + dy * 9f, Pincel.px() * 1.5f, Pincel.alfa(c, luz));
        Pincel.linea(g, ax - nx * 6f, ay - ny * 6f, ax + dx * 9f, ay + dy * 9f, Pincel.px() * 1.5f, Pincel.alfa(c, luz));
        texto(g, font, grados, ax - dx * 16f, ay - dy * 16f - 4f, Pincel.alfa(0xFFFFFF, luz), true);
    }

    /**
     * Static state shared across calls: it detects the change of fijado between frames.
     */
    private static long fijadoDesde;
    private static boolean fijadoAntes;

    /**
     * Fijado = anillo que contrae y relampaguea; mientras se fija, arco que se cierra.
     * El estado "fijado" es un flanco de entrada: al cambiar a true arranca el destello.
     */
    private static void anilloFijado(GuiGraphics g, Optica optica, Fotograma f, int c, int c2, float luz) {
        Font font = Minecraft.getInstance().font;
        float cx = f.ancho() / 2;
        float cy = f.alto() / 2;
        float r = 24f;

        boolean fijado = optica.fijado();
        long ahora = Util.getMillis();
        // The timer restarts only on the false→true edge. If fijado stays true it keeps counting
        // from the first frame.
        if (fijado && !fijadoAntes) fijadoDesde = ahora;
        fijadoAntes = fijado;

        if (fijado) {
            // Destello de fijado: el anillo se contrae en 0.35 s y el brillo se desvanece en 0.8 s.
            float t = (ahora - fijadoDesde) / 1000f;
            float cierre = Mth.clamp(t / 0.35f, 0f, 1f);
            float destello = Mth.clamp(1f - t / 0.8f, 0f, 1f);
            float rr = Mth.lerp(cierre, r + 14f, r);
            for (int k = 0; k < 4; k++) {
                float a = k * Mth.HALF_PI + 0.7853982f;
                Pincel.arco(g, cx, cy, rr, a - 0.32f, a + 0.32f, Pincel.px() * 2.2f, Pincel.alfa(c, luz));
            }
            if (destello > 0f) {
                Pincel.corona(g, cx, cy, rr - 4f, rr + 10f, Pincel.alfa(c, 0.35f * destello * luz), Pincel.alfa(c, 0f));
            }
            // For the first 0.9 s the text blinks at 4 Hz (alternating eighths of a second). It
            // then stays solid and fades out just before 2.2 s.
            if (t < 2.2f && (t > 0.9f || ((int) (t * 8f)) % 2 == 0)) {
                texto(g, font, Component.translatable("hud.celestech.camara.fijado").getString(),
                    cx, cy + r + 8f, Pincel.alfa(0xFFFFFF, luz * Mth.clamp((2.2f - t) * 3f, 0f, 1f)), true);
            }
            return;
        }

        // Without progress in fijando, neither the ring nor the percentage is drawn.
        if (f.fijando() <= 0f) return;
        Pincel.arco(g, cx, cy, r, 0, 6.2831855f, Pincel.px() * 2f, Pincel.alfa(c2, 0.22f * luz));
        Pincel.arco(g, cx, cy, r, -Mth.HALF_PI, -Mth.HALF_PI + 6.2831855f * f.fijando(),
            Pincel.px() * 2.6f, Pincel.alfa(c, luz));
        texto(g, font, Component.translatable("hud.celestech.camara.fijando", Math.round(f.fijando() * 100f)).getString(),
            cx, cy + r + 8f, Pincel.alfa(c, luz), true);
    }

    /**
     * Esquinas fijas: piloto de grabación que late, nombre corto de la óptica, zoom con sus
     * tramos y la ayuda de teclas, que se desvanece sola.
     */
    private static void esquinas(GuiGraphics g, Optica optica, Fotograma f, int c, int c2, float luz) {
        Font font = Minecraft.getInstance().font;
        float w = f.ancho();
        float h = f.alto();
        // Changes state every 1/1.4 s, so the pilot light stays on and off for about 0.71 s each.
        boolean late = ((int) (f.tiempo() * 1.4f)) % 2 == 0;
        if (late) {
            Pincel.disco(g, 17f, 16.5f, 2.4f, Pincel.alfa(0xFF3A2A, luz), Pincel.alfa(0xFF3A2A, 0.2f * luz));
        }
        g.drawString(font, optica.nombreCorto(), 24, 12, Pincel.alfa(c, 0.85f * luz), false);

        // Zoom a 1.5×, abajo a la derecha, con un tramo por cada nivel de VistaMaquina.ZOOMS.
        String zoom = "×" + (f.zoom() < 9.95f ? String.format(Locale.ROOT, "%.1f", f.zoom()) : String.valueOf(Math.round(f.zoom())));
        float zx = w - 18f;
        float zy = h - 34f;
        g.pose().pushPose();
        g.pose().translate(zx - font.width(zoom) * 1.5f, zy, 0f);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, zoom, 0, 0, Pincel.alfa(0xFFFFFF, luz), false);
        g.pose().popPose();
        for (int i = 0; i < VistaMaquina.ZOOMS.length; i++) {
            float bx = zx - (VistaMaquina.ZOOMS.length - i) * 7f + 2f;
            // A segment starts lighting at half its level and is full when the zoom reaches it.
            // With level 4 and zoom 3, on = 0.5.
            float on = Mth.clamp(f.zoom() / VistaMaquina.ZOOMS[i] * 2f - 1f, 0f, 1f);
            Pincel.rect(g, bx, zy + 16f, bx + 5f, zy + 18f, Pincel.alfa(on > 0.5f ? c : c2, (0.25f + 0.75f * on) * luz));
        }

        // Ayuda: se abre sola y se funde en un segundo y medio.
        float ayuda = Mth.clamp((AYUDA - (f.tiempo() - 2.4f)) / 1.5f, 0f, 1f) * luz;
        if (ayuda > 0.02f) {
            Component txt = Component.translatable("hud.celestech.camara.ayuda");
            g.drawString(font, txt, (int) (w / 2f - font.width(txt) / 2f), (int) h - 16,
                Pincel.alfa(c2, 0.6f * ayuda), false);
        }
    }

    public static void texto(GuiGraphics g, Font font, String s, float x, float y, int color, boolean sombra) {
        // Alpha values below 5 are treated as invisible and drawn without text or shadow. The
        // caller passes x as the center of the text.
        if ((color >>> 24) < 5) return;
        g.pose().pushPose();
        g.pose().translate(x - font.width(s) / 2f, y, 0f);
        if (sombra) g.drawString(font, s, 1, 1, Pincel.alfa(0, (color >>> 24) / 255f * 0.6f), false);
        g.drawString(font, s, 0, 0, color, false);
        g.pose().popPose();
    }
}
