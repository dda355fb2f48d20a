package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EnvolverTexto;
import com.velnevex.celestech.cliente.meteorito.MeteoritoModelo;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.Orbita;
import com.velnevex.celestech.espacio.PlanMision;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.velnevex.celestech.espacio.TipoCuerpo;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.util.Curvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Vista del Sistema Solar en el panel de cliente del radar: planetas y órbitas, cinturón de polvo,
 * estrellas de fondo en capas de paralaje, el barrido del radar y —al seleccionar un cuerpo— un panel
 * lateral con su modelo y sus datos.
 *
 * <ul>
 *   <li><b>Recorte</b> ({@link DibujoGui#recortar}): todo el contenido va recortado a la vista.</li>
 *   <li><b>Transición por progreso continuo</b>: el panel avanza con {@code Curvas#suave}, así que
 *       seleccionar o deseleccionar es un único movimiento.</li>
 *   <li><b>Cámara guiada</b>: si el cuerpo seleccionado queda fuera de la zona de mira, el sistema se
 *       desplaza lo justo para traerlo dentro.</li>
 * </ul>
 *
 * <p>Los cuerpos sin clasificar se muestran atenuados y con un "?"; en el panel, un cuerpo sin
 * clasificar es ruido de estática, y uno clasificado aún sin escanear tiembla hasta que avanza el
 * análisis.</p>
 */
final class VistaSistemaSolar {

    private final Font font;

    VistaSistemaSolar(Font font) { this.font = font; }

    /** Marcas clicables (coordenadas finas) producidas en el último dibujado. */
    private final List<Marca> marcas = new ArrayList<>();
    private long inicioNs;
    private long ultimoNs;
    /** Cuánto está abierto el panel, 0..1. Se acerca al objetivo en vez de saltar. */
    private float panel;
    /**
     * Starts at -2, which no selection (including -1 for none) can match, so the first frame
     * always records a selection time.
     */
    private int elegidoAnterior = -2;
    /** Momento (segundos desde el primer dibujado) en que se seleccionó el cuerpo actual — para el anillo de impacto. */
    private float tSeleccion = -10f;

    /** Identificador del cuerpo bajo el ratón en fino, o -1. */
    private int encima = -1;
    /** {@code true} si el último dibujado dejó el ratón dentro del panel lateral. */
    private boolean ratonEnPanel;
    /** Recorte del mapa mientras hay panel — allí empieza el panel de cuerpo. */
    private int limiteDer = W;
    /** Origen del dibujado (en px de pantalla), para soltar el recorte del panel a coordenadas de ventana. */
    private int baseX, baseY;
    /** Compensación de cámara para mantener el objetivo seleccionado en la zona de mira. */
    private double panX, panY;

    record Contexto(int tier,
                    int elegido,
                    boolean analizando,
                    float progreso,
                    int tabletaCuerpo,
                    double dia,
                    String estado,
                    int colorEstado,
                    int restanteSeg) {}

    private record Marca(int id, int x, int y) {}

    // Resolución FINA: el mapa se dibuja a 2× y se reduce a la mitad, para bordes más suaves.
    static final int FINO = 2;
    static final int ANCHO = 290, ALTO = 150;
    private static final int W = ANCHO * FINO, H = ALTO * FINO;
    /** Ancho del panel de cuerpo, en px finos. */
    private static final int PW = 264;
    /** Giro del plano (grados) y aplastado vertical de la vista inclinada. */
    private static final float GIRO = 24f;
    private static final float APLASTADO = 0.45f;
    /** Extensión en UA que se muestra (Neptuno + holgura). */
    private static final float UA_MAXIMA = 10.5f;

    /** Escala de la elevación en px por la altura fuera de la eclíptica. */
    private static final float ALTURA = 12f;

    /** Polvo cósmico del disco, generado una vez: ángulo, posición en UA, altura, brillo. */
    private static final float[][] POLVO = polvo(520);
    /** Estrellas de fondo en coordenadas de pantalla, en 3 capas de paralaje (lejos → cerca). */
    private static final float[][][] ESTRELLAS = {
            estrellasCapa(90, 1), estrellasCapa(64, 2), estrellasCapa(40, 3)
    };
    /** Velocidad horizontal de deriva de cada capa, en px finos/s. La lejana casi no se mueve y la
     *  cercana corre, que es justo el truco de paralaje. */
    private static final float[] DERIVA = {2.8f, 6.4f, 13f};

    private static float[][] polvo(int n) {
        Random r = new Random(0xce1170L);
        float[][] p = new float[n][4];
        for (float[] e : p) {
            e[0] = r.nextFloat() * 360f;
            // Repartido por el cinturón de asteroides (2.05–3.4 UA).
            e[1] = 2.05f + r.nextFloat() * 1.35f;
            e[2] = (r.nextFloat() - 0.5f) * 0.5f;
            e[3] = 0.25f + 0.75f * r.nextFloat();
        }
        return p;
    }

    private static float[][] estrellasCapa(int n, long semilla) {
        Random r = new Random(semilla * 23057L);
        float[][] p = new float[n][5];
        for (float[] e : p) {
            e[0] = r.nextFloat();
            e[1] = r.nextFloat();
            e[2] = 0.3f + 0.7f * r.nextFloat();
            e[3] = r.nextFloat() * 10f;
            // Temperatura: cálida (anaranjada), blanca o fría (azulada).
            e[4] = r.nextFloat();
        }
        return p;
    }

    /** Ruido determinista por celda (sin estado), para la textura continua de los planetas. */
    private static float ruido(int x, int y, int s) {
        // The multipliers scatter neighbouring cells; integer overflow wraps in Java and is part
        // of the mixing.
        int h = x * 374761393 + y * 668265263 + s * 0x7fffffff;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Only the low 8 bits are kept, giving one of 256 levels in 0..1.
        return ((h ^ (h >>> 16)) & 255) / 255f;
    }

    /** UA → px finos, con escala logarítmica para que quepan desde Mercurio hasta Neptuno. */
    private static double radialPx(double ua, double radio) {
        // Logarithmic mapping keeps inner orbits spread out: 0 UA maps to 0, UA_MAXIMA maps to
        // radio, and e.g. 1 UA lands at log(3)/log(22), about 36% of the radius.
        return radio * Math.log(1.0 + 2.0 * ua) / Math.log(1.0 + 2.0 * UA_MAXIMA);
    }

    /** De coordenadas eclípticas 3D (UA) a px finos de pantalla con elevación leve. */
    private static float[] proyectar(double cx, double cy, double radio, double[] p) {
        double rr = Math.hypot(p[0], p[1]);
        // At the exact centre the ratio would divide by zero, so the scale collapses to 0 and the
        // point lands on the Sun.
        double k = rr < 1e-6 ? 0 : radialPx(rr, radio) / rr;
        double x = p[0] * k, y = p[1] * k;
        double g = Math.toRadians(GIRO);
        double c = Math.cos(g), s = Math.sin(g);
        double xr = x * c - y * s;
        double yr = x * s + y * c;
        // Elevación por la altura en UA (raíz para que las alturas pequeñas se noten), escalada con el
        // radio de la vista. Ver ALTURA.
        double z = Math.signum(p[2]) * Math.sqrt(Math.abs(p[2])) * ALTURA * (radio / 260.0);
        // The third value is the rotated depth, used only to sort bodies back to front; larger
        // means nearer the viewer.
        return new float[]{(float) (cx + xr), (float) (cy + yr * APLASTADO - z), (float) yr};
    }

    void dibujar(GuiGraphics g, int x0, int y0, Contexto c, int mx, int my) {
        long ahoraNs = System.nanoTime();
        if (inicioNs == 0) inicioNs = ahoraNs;
        float t = (ahoraNs - inicioNs) / 1e9f;
        // The first frame assumes about 60 fps, and later frames are capped at 0.1 s so a stall
        // does not make the panel or camera jump to their targets.
        float dt = ultimoNs == 0 ? 0.016f : Math.min(0.1f, (ahoraNs - ultimoNs) / 1e9f);
        ultimoNs = ahoraNs;
        if (c.elegido() != elegidoAnterior) {
            elegidoAnterior = c.elegido();
            tSeleccion = t;
        }

        // Panel: se acerca a su objetivo amortiguándose, y el smoothstep del final suaviza su llegada y
        // su cierre. Selección y deselección son así un único gesto continuo.
        float meta = c.elegido() >= 0 ? 1f : 0f;
        // Exponential approach: about 9 per second of the remaining gap is closed each frame; once
        // dt*9 reaches 1 it lands directly.
        panel += (meta - panel) * Math.min(1f, dt * 9f);
        // Snapping near the goal lets the panel reach exactly 0, so the p > 0.001 check can skip
        // drawing it entirely.
        if (Math.abs(meta - panel) < 0.002f) panel = meta;
        float p = Curvas.suave(panel);

        baseX = x0;
        baseY = y0;
        // El ratón llega en coordenadas de pantalla; en px finos de esta vista son el doble.
        int fmx = (mx - x0) * FINO, fmy = (my - y0) * FINO;

        // Todo el contenido va recortado al tamaño de la vista.
        DibujoGui.recortar(g, x0, y0, x0 + ANCHO, y0 + ALTO);
        g.pose().pushPose();
        g.pose().translate(x0, y0, 0);
        g.pose().scale(1f / FINO, 1f / FINO, 1f);

        // The panel's left edge slides in from W; at p=1 it sits at W - 264 = 316.
        int xPanel = W - Math.round(PW * p);
        // The 0.02 threshold keeps a barely-open sliver from swallowing hover.
        ratonEnPanel = p > 0.02f && fmx >= xPanel && fmx < W && fmy >= 0 && fmy < H;

        fondo(g, t);

        // Distribución: con el panel abierto el sistema se encoge y se desplaza a la izquierda.
        limiteDer = xPanel;
        double radio = 256.0 * (1 - 0.2 * p);
        // With the panel fully open the centre moves left by half the panel width (132 fine px)
        // and the radius drops by 20%, to 204.8.
        double cx = W / 2.0 - PW / 2.0 * p;
        double cy = 156.0;

        // Cámara guiada hacia el objetivo: si el cuerpo seleccionado quedó fuera de la región de mira
        // (que es más estrecha con el panel abierto) se empuja el sistema el mínimo suficiente para
        // traerlo dentro. Se amortigua para que no salte.
        CuerpoMenor marcado = SistemaSolar.cuerpo(c.elegido());
        double objetivoX = 0, objetivoY = 0;
        if (marcado != null) {
            float[] q = proyectar(cx, cy, radio, marcado.posicion(c.dia()));
            // The aim box keeps a 70 px margin; with a narrow map the right edge is never less
            // than 40 px right of the left edge, so the box cannot invert.
            double minX = 70, maxX = Math.max(minX + 40, xPanel - 70);
            // ALTO * FINO equals H (300), so the bottom of the aim box sits at 230.
            double minY = 90, maxY = ALTO * FINO - 70;
            if (q[0] < minX) objetivoX = minX - q[0];
            else if (q[0] > maxX) objetivoX = maxX - q[0];
            if (q[1] < minY) objetivoY = minY - q[1];
            else if (q[1] > maxY) objetivoY = maxY - q[1];
        }
        float suavizado = Math.min(1f, dt * 8f);
        // The camera offset is eased toward the correction at about 8 per second, so it drifts
        // back to zero when nothing is selected.
        panX += (objetivoX - panX) * suavizado;
        panY += (objetivoY - panY) * suavizado;
        cx += panX;
        cy += panY;

        sistema(g, cx, cy, radio, c, t, fmx, fmy);
        hud(g, c, t, p);

        if (p > 0.001f) panel(g, xPanel, c, t, p);

        g.pose().popPose();
        DibujoGui.soltarRecorte(g);
        // Marco de la vista a resolución de VENTANA.
        DibujoGui.esquinasCaja(g, x0 + 1, y0 + 1, x0 + ANCHO - 2, y0 + ALTO - 2, 8, 0xD0FF9A3A);
    }

    // ------------------------------------------------------------------ fondo

    private void fondo(GuiGraphics g, float t) {
        g.fillGradient(0, 0, W, H, 0xFF03050B, 0xFF0B1424);

        // Dos nebulosas de bajo alfa a la deriva lenta — ambiente, no protagonista.
        DibujoGui.brilloSuave(g, Math.round(140 + 20 * Mth.sin(t * 0.07f)), 220, 92, 0xFF3B2A6B, 70);
        DibujoGui.brilloSuave(g, Math.round(460 + 24 * Mth.cos(t * 0.05f)), 80, 80, 0xFF174A5E, 64);

        // Estrellas en COORDENADAS DE PANTALLA con un desfase de deriva, rellenando todo el ancho
        // visible. La deriva las mueve de lado a lado sutilmente para que el espacio no se vea muerto.
        // Todas destellan, cada capa a su ritmo; la cercana es más brillante, que es lo que da el
        // paralaje. Temperatura: azulada, blanca o cálida.
        DibujoGui.lote(g, () -> {
            for (int capa = 0; capa < ESTRELLAS.length; capa++) {
                for (float[] e : ESTRELLAS[capa]) {
                    // Modulo wraps stars back to the left edge after drifting past W, so each
                    // layer scrolls seamlessly.
                    float x = (e[0] * W + t * DERIVA[capa]) % W;
                    int px = Math.round(x), py = Math.round(e[1] * H);
                    float b = e[2] * (0.55f + 0.45f * Mth.sin(t * (1.2f + capa * 0.6f) + e[3]));

                    int base = DibujoGui.mezcla(0xFFFFFFFF,
                            e[4] < 0.3f ? 0xFFFFC890 : (e[4] > 0.75f ? 0xFF9CC4FF : 0xFFFFFFFF), 0.55f);
                    // Alpha grows with layer nearness (120, 170, 230), part of the parallax effect
                    // along with drift speed.
                    int a = (int) (b * (capa == 0 ? 120 : (capa == 1 ? 170 : 230)));
                    DibujoGui.punto(g, px, py, DibujoGui.alfa(base, a));

                    // Destello en cruz sutil para las más brillantes de la capa cercana.
                    if (capa == 2 && e[2] > 0.8f) {
                        DibujoGui.rect(g, px - 2, py, px + 3, py + 1, DibujoGui.alfa(base, a / 3));
                        DibujoGui.rect(g, px, py - 2, px + 1, py + 3, DibujoGui.alfa(base, a / 3));
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------ sistema

    private void sistema(GuiGraphics g, double cx, double cy, double radio,
                         Contexto c, float t, int mx, int my) {
        marcas.clear();
        double dia = c.dia();

        // Elipses de distancia de referencia (1, 2, 5, 10 UA).
        for (float ua : new float[]{1f, 2f, 5f, 10f}) {
            elipse(g, cx, cy, (int) Math.round(radialPx(ua, radio)), DibujoGui.alfa(0xFFFFB070, ua == 1 ? 26 : 15));
        }

        // Polvo del disco (un solo lote de puntos).
        DibujoGui.lote(g, () -> {
            for (float[] e : POLVO) {
                // Kepler-like speed: the period scales with distance to the 1.5 power, so dust at
                // 2.05 UA circles in about 47 game days and at 3.4 UA in about 100.
                double ang = Math.toRadians(e[0] + 360.0 * dia / (16.0 * Math.pow(e[1], 1.5)));
                float[] q = proyectar(cx, cy, radio, new double[]{Math.cos(ang) * e[1], Math.sin(ang) * e[1], e[2]});
                DibujoGui.punto(g, Math.round(q[0]), Math.round(q[1]), DibujoGui.alfa(0xFFC4B49C, (int) (95 * e[3])));
            }
        });

        // Órbitas de los planetas (su color tenue).
        for (SistemaSolar.Planeta pl : SistemaSolar.PLANETAS) {
            orbita(g, cx, cy, radio, pl.orbita(), DibujoGui.alfa(pl.color(), 78), 0f);
        }
        // De los cuerpos menores solo se dibuja la órbita del seleccionado, con marcha de puntos.
        CuerpoMenor sel = SistemaSolar.cuerpo(c.elegido());
        // Ángulo actual del barrido del radar.
        double barrido = t * 0.85;
        barrido(g, cx, cy, radio, barrido);
        if (sel != null) {
            orbita(g, cx, cy, radio, sel.orbita(), clasificado(sel, c.tier()) ? sel.tipo().color() : 0xFFB8BEC8, t);
        }

        // Sol, planetas y cuerpos menores, dibujados de atrás adelante por profundidad — y cada cuerpo
        // deja también su marca clicable para el hit-test.
        List<float[]> cola = new ArrayList<>();
        // The Sun entry needs no position because the Sun is drawn at the (panned) centre cx, cy.
        cola.add(new float[]{0, 0, 0, 0});
        int i = 0;
        for (SistemaSolar.Planeta pl : SistemaSolar.PLANETAS) {
            float[] q = proyectar(cx, cy, radio, pl.orbita().posicion(dia));
            // The second field holds the index into PLANETAS, so the loop order here must match
            // the lookup by index when drawing.
            cola.add(new float[]{1, i++, q[0], q[1], q[2]});
        }
        for (CuerpoMenor b : SistemaSolar.cuerpos()) {
            float[] q = proyectar(cx, cy, radio, b.posicion(dia));
            cola.add(new float[]{2, b.id(), q[0], q[1], q[2]});
        }
        // Sorting by the last element works only because every entry except the Sun ends in its
        // projected depth; the Sun entry is {0,0,0,0}, so its depth reads as 0, the plane of the
        // ecliptic, putting bodies behind it first.
        cola.sort((a, b) -> Float.compare(a[a.length - 1], b[b.length - 1]));

        // Posición de la Tierra, para su anillo y el enlace con el seleccionado.
        float[] tierra = proyectar(cx, cy, radio, Orbita.TIERRA.posicion(dia));

        // Un solo cuerpo puede quedar bajo el ratón: el más CERCANO en pantalla, no el primero de la
        // lista. Se decide durante el dibujado.
        encima = -1;
        // A body counts as under the mouse only within 18 fine pixels (9 screen pixels); the
        // squared distance avoids a square root.
        float distMejor = 18f * 18f;
        for (float[] o : cola) {
            if (o[0] == 0) {
                sol(g, (int) Math.round(cx), (int) Math.round(cy), t);
                continue;
            }
            if (o[0] == 1) {
                planeta(g, SistemaSolar.PLANETAS.get((int) o[1]), Math.round(o[2]), Math.round(o[3]), cx, cy, t, dia);
                continue;
            }
            CuerpoMenor b = SistemaSolar.cuerpo((int) o[1]);
            int px = Math.round(o[2]), py = Math.round(o[3]);
            // Only bodies that actually drew (already faded in) become clickable marks, so a body
            // cannot be hovered before it appears.
            if (cuerpo(g, b, px, py, cx, cy, dia, t, barrido, c, b == sel)) {
                marcas.add(new Marca(b.id(), px, py));
                float d = (mx - px) * (mx - px) + (my - py) * (my - py);
                // Bodies behind the side panel are still drawn underneath it, so hover is
                // suppressed while the mouse is over the panel.
                if (d < distMejor && !ratonEnPanel) { distMejor = d; encima = b.id(); }
            }
        }

        // Anillo pulsante de la Tierra, encima de todo.
        int tx = Math.round(tierra[0]), ty = Math.round(tierra[1]);
        DibujoGui.anillo(g, tx, ty, 13 + Math.round(2.4f * Mth.sin(t * 3.0f)), DibujoGui.alfa(0xFF6FB6FF, 110), 2);

        // Enlace Tierra↔cuerpo: tramos cortos con hueco que se desplazan con el tiempo.
        if (sel != null) {
            float[] q = proyectar(cx, cy, radio, sel.posicion(dia));
            DibujoGui.lote(g, () -> {
                for (float s = 0f; s < 1f; s += 0.006f) {
                    int x = Math.round(Mth.lerp(s, tierra[0], q[0]));
                    // The dash period is in parametric steps, not pixels: s advances 0.006 per
                    // dot, so one 5-unit cycle spans about 1/36 of the link, and t*30 scrolls it
                    // toward the far end.
                    int y = Math.round(Mth.lerp(s, tierra[1], q[1]));
                    // Only about one integer bucket in five passes, and the truncating cast plus a
                    // remainder that can be negative in Java means buckets near zero behave
                    // asymmetrically; the gaps still scroll with t.
                    if ((int) (s * 180f - t * 30f) % 5 == 0) {
                        DibujoGui.rect(g, x, y, x + 2, y + 1, DibujoGui.alfa(0xFFFFE6A0, 200));
                    }
                }
            });
        }

        // Seleccionado: retícula + nombre, siempre por encima.
        if (sel != null) {
            float[] q = proyectar(cx, cy, radio, sel.posicion(dia));
            int px = Math.round(q[0]), py = Math.round(q[1]);
            reticula(g, px, py, t, c.analizando());
            etiqueta(g, px, py, sel.nombre(), 0xFFFF9A3A, 1f);
        } else if (encima >= 0) {
            // Etiqueta suave al pasar por encima.
            CuerpoMenor b = SistemaSolar.cuerpo(encima);
            int[] q = posicionDe(encima);
            if (b != null && q != null) etiqueta(g, q[0], q[1], b.nombre(), 0xFFFFFFFF, 0.9f);
        }
    }

    private static boolean clasificado(CuerpoMenor c, int tier) {
        return tier >= c.tipo().tier();
    }

    private int[] posicionDe(int id) {
        for (Marca m : marcas) if (m.id == id) return new int[]{m.x, m.y};
        return null;
    }

    /** Barrido del radar: un abanico que se desvanece hacia atrás, con una línea en el borde delantero. */
    private void barrido(GuiGraphics g, double cx, double cy, double radio, double angulo) {
        int rebanadas = 22;
        double ancho = 1.05; // ~60°
        float[] borde0 = proyectar(cx, cy, radio, new double[]{Math.cos(angulo) * UA_MAXIMA, Math.sin(angulo) * UA_MAXIMA, 0});
        float[] anterior = borde0;
        for (int k = 1; k <= rebanadas; k++) {
            // Slices trail behind the leading edge, covering about 1.05 rad in 22 steps.
            double a = angulo - ancho * k / rebanadas;
            float[] borde = proyectar(cx, cy, radio, new double[]{Math.cos(a) * UA_MAXIMA, Math.sin(a) * UA_MAXIMA, 0});
            float f = 1f - (float) k / rebanadas; // 1 al borde delantero → 0 al de atrás
            triangulo(g, (float) cx, (float) cy, anterior[0], anterior[1], borde[0], borde[1],
                    DibujoGui.alfa(0xFFFF9A3A, (int) (44 * f * f)));
            anterior = borde;
        }
        DibujoGui.linea(g, (float) cx, (float) cy, borde0[0], borde0[1], DibujoGui.alfa(0xFFFFC080, 120));
    }

    /** Triángulo relleno por scanlines (para el abanico del barrido). */
    private void triangulo(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int color) {
        int ymin = (int) Math.floor(Math.min(y0, Math.min(y1, y2)));
        int ymax = (int) Math.ceil(Math.max(y0, Math.max(y1, y2)));
        float[][] v = {{x0, y0}, {x1, y1}, {x2, y2}};
        DibujoGui.lote(g, () -> {
            for (int y = ymin; y <= ymax; y++) {
                float menor = Float.MAX_VALUE, mayor = -Float.MAX_VALUE;
                for (int i = 0; i < 3; i++) {
                    float[] a = v[i], b = v[(i + 1) % 3];
                    // Horizontal edges are skipped to avoid dividing by zero; the other two edges
                    // still bound the scanline.
                    if ((y < Math.min(a[1], b[1])) || (y > Math.max(a[1], b[1])) || a[1] == b[1]) continue;
                    float x = a[0] + (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]);
                    menor = Math.min(menor, x);
                    mayor = Math.max(mayor, x);
                }
                // The + 1 makes the span inclusive of its right end, so thin slices of the fan do
                // not vanish.
                if (mayor >= menor) DibujoGui.rect(g, Math.round(menor), y, Math.round(mayor) + 1, y + 1, color);
            }
        });
    }

    private void sol(GuiGraphics g, int cx, int cy, float t) {
        DibujoGui.brilloSuave(g, cx, cy, 42, 0xFFFFA83A, 120 + Math.round(18 * Mth.sin(t * 2.1f)));
        // Sol pixel-art con protuberancias en cuadraditos que pulsan y giran muy despacio.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 18; k++) {
                float a = t * 0.4f + k * (float) (Math.PI * 2) / 18f;
                float largo = 16 + 12 * (0.5f + 0.5f * Mth.sin(t * 3.0f + k * 1.7f));
                for (float s = 8; s < largo; s += 1f) {
                    int x = Math.round(cx + Mth.cos(a) * s), y = Math.round(cy + Mth.sin(a) * s * 0.9f);
                    DibujoGui.rect(g, x, y, x + 1, y + 1, DibujoGui.alfa(0xFFFFD27A, (int) (150 * (1 - s / largo))));
                }
            }
        });
        DibujoGui.disco(g, cx, cy, 9, 0xFFFFC85A);
        DibujoGui.disco(g, cx, cy, 7, 0xFFFFE08A);
        DibujoGui.disco(g, cx, cy, 4, 0xFFFFF6D8);
    }

    /** Planeta como ESFERA texturizada iluminada por el Sol: terminador suave y una textura continua —
     *  bandas por latitud en Júpiter y Saturno, ruido por celdas en el resto. Saturno lleva anillos y la
     *  Tierra su Luna. El sombreado es una normal esférica contra la dirección del Sol. */
    private void planeta(GuiGraphics g, SistemaSolar.Planeta pl, int px, int py, double sx, double sy, float t, double dia) {
        // Planets never draw smaller than radius 6, so small ones still get visible shading.
        int r = Math.max(6, Math.round(pl.tamano() * 2.7f));
        int base = pl.color();
        boolean gigante = pl.id().equals("jupiter") || pl.id().equals("saturno");

        // Anillos de Saturno POR DETRÁS (solo la mitad no-frontal del anillo).
        if (pl.id().equals("saturno")) {
            anilloSaturno(g, px, py, r, false);
        }

        DibujoGui.brilloSuave(g, px, py, r + 11, base, 46);

        // Luz: desde el píxel del planeta hacia el Sol en pantalla, como vector en el plano del disco
        // (el término z lo sube ligeramente para que siempre quede iluminado).
        float lx = (float) (sx - px), ly = (float) (sy - py);
        float ll = Mth.sqrt(lx * lx + ly * ly);
        if (ll > 0.1f) { lx /= ll; ly /= ll; }

        // Rotación: Júpiter y Saturno el doble de rápido que el resto. Se desplaza la textura en
        // longitud con el tiempo.
        float giro = t * (gigante ? 1.8f : 0.9f) + (pl.id().hashCode() % 7);

        // Relleno con terminador SUAVE: el brillo es continuo (dot de la normal + luz), las bandas vienen
        // de la textura.
        int rr = r;
        float fx = lx, fy = ly;
        DibujoGui.lote(g, () -> {
            for (int dy = -rr; dy <= rr; dy++) {
                for (int dx = -rr; dx <= rr; dx++) {
                    float d2 = dx * dx + dy * dy;
                    // The + 0.5 slack rounds the disc edge so boundary pixels are not lost.
                    if (d2 > rr * rr + 0.5f) continue;
                    float nz = Mth.sqrt(Math.max(0, rr * rr - d2)) / rr;
                    float nx = dx / (float) rr, ny = dy / (float) rr;
                    // Normal de la esfera (x, y, z) iluminada por la luz del Sol.
                    float luz = Math.max(0, nx * fx + ny * fy + nz * 0.55f);

                    // Coordenadas de textura en la superficie: longitud (desplazada por la rotación) y
                    // latitud.
                    float lon = (float) Math.atan2(nx, nz) + giro;
                    float lat = ny;
                    float patron;
                    if (gigante) {
                        // Bandas horizontales por latitud, onduladas en longitud.
                        patron = 0.55f + 0.45f * Mth.sin(lat * 9f + 0.6f * Mth.sin(lon * 3f));
                    } else {
                        patron = ruido(Math.round((lon + 20) * 4f), Math.round((lat + 2) * 6f), pl.id().length());
                    }
                    // Oscurece/aclara con el patrón sin saltar de un color puro a otro.
                    int color = DibujoGui.mezcla(0xFF000000 | base, DibujoGui.mezcla(0xFF000000 | base, 0xFF202838, 0.55f), gigante ? (1 - patron) : patron * 0.8f);

                    // Luz y sombra SUAVES: el lado iluminado conserva el color del planeta y el opuesto se
                    // va oscureciendo.
                    color = DibujoGui.mezcla(0xFF05070C, color, Math.min(1f, 0.12f + luz * 1.05f));
                    DibujoGui.punto(g, px + dx, py + dy, color);
                }
            }
        });

        // Borde tenue del color del planeta.
        DibujoGui.anillo(g, px, py, r + 1, DibujoGui.alfa(base, 70), 1);

        // Anillos de Saturno POR DELANTE.
        if (pl.id().equals("saturno")) {
            anilloSaturno(g, px, py, r, true);
        }

        // La Luna orbita alrededor de la Tierra, animada con el día de juego.
        if (pl.id().equals("tierra")) {
            // One lunar turn every 1.2307692307692308 game days.
            double ang = Math.toRadians(dia * 360.0 / 1.2307692307692308);
            int lx2 = px + Math.round((float) Math.cos(ang) * (r + 10));
            int ly2 = py + Math.round((float) Math.sin(ang) * (r + 10) * 0.45f);
            DibujoGui.disco(g, lx2, ly2, 2, 0xFFC8CDD6);
        }

        String nombre = pl.id().equals("tierra")
                ? nombrePlaneta(pl.id()) + ", " + net.minecraft.network.chat.Component.translatable("gui.celestech.radar.base").getString()
                : nombrePlaneta(pl.id());
        texto(g, nombre, px + r + 6, py - r - 6, DibujoGui.alfa(base, 200), 1.15f);
    }

    /** Nombre traducido de un planeta — `id` es el identificador interno, nunca va a pantalla. */
    private static String nombrePlaneta(String id) {
        return net.minecraft.network.chat.Component.translatable("gui.celestech.radar.planeta." + id).getString();
    }

    /** Anillos de Saturno: un disco plano inclinado, partido en la mitad delantera/trasera. */
    private void anilloSaturno(GuiGraphics g, int px, int py, int r, boolean delante) {
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 200; k++) {
                float a = k * (float) (Math.PI * 2) / 200f;
                // Points with positive sine lie below the planet centre on screen, which is
                // treated as the front half; the back half is drawn before the sphere and the
                // front half after it.
                boolean frente = Mth.sin(a) > 0;
                if (frente != delante) continue;
                for (float rad : new float[]{r * 1.7f, r * 1.85f, r * 2.1f}) {
                    int x = Math.round(px + Mth.cos(a) * rad), y = Math.round(py + Mth.sin(a) * rad * 0.28f);
                    DibujoGui.punto(g, x, y, DibujoGui.alfa(0xFFE8D2A0, rad > r * 2.0f ? 110 : (rad > r * 1.8f ? 150 : 200)));
                }
            }
        });
    }

    /** Devuelve {@code true} si el cuerpo quedó dibujado en {@code (x, y)} —el hit-test elige entre todos
     *  los dibujados por distancia real en pantalla, no por orden de aparición. */
    private boolean cuerpo(GuiGraphics g, CuerpoMenor b, int x, int y, double cx, double cy, double dia,
                       float t, double barrido, Contexto c, boolean elegido) {
        // Aparición escalonada por identificador al abrir la vista.
        float ap = Mth.clamp((t - 0.45f - b.id() * 0.11f) / 0.5f, 0f, 1f);
        if (ap <= 0f) return false; // aún no ha aparecido
        boolean clas = clasificado(b, c.tier());
        int color = clas ? b.tipo().color() : 0xFF8F97A3;
        double[] h = b.posicion(dia);
        double angulo = Math.atan2(h[1], h[0]);
        // The double modulo keeps the lag in [0, 2π) even when barrido - angulo is negative, since
        // Java's % keeps the dividend's sign; without the second wrap, bodies just ahead of the
        // sweep would get a negative lag and ping.
        double tras = ((barrido - angulo) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI);
        // A body pings only during the first 1.1 rad (about 63°) after the sweep passes it, fading
        // linearly from 1 to 0; e.g. a lag of 0.55 gives ping 0.5.
        float ping = tras < 1.1 ? (float) (1 - tras / 1.1) : 0f;

        if (ap < 1f) {
            DibujoGui.anillo(g, x, y, Math.round(4 + 28 * (1 - ap)), DibujoGui.alfa(color, (int) (230 * ap)), 1);
        }
        int alfaBase = (int) (255 * ap);
        // Ping: destello al ser alcanzado por el barrido.
        if (ping > 0.02f) {
            DibujoGui.anillo(g, x, y, 6 + Math.round((1f - ping) * 14f), DibujoGui.alfa(color, (int) (190 * ping)), 1);
        }

        if (b.tipo() == TipoCuerpo.COMETA && clas) {
            float dx = x - (float) cx, dy = y - (float) cy;
            float largo = Mth.sqrt(dx * dx + dy * dy);
            if (largo > 1) {
                // Cola que crece al acercarse al Sol.
                float cola = 16 + 48 * Mth.clamp((float) (1.8 / (b.orbita().radio(dia) + 0.4)), 0f, 1f);
                DibujoGui.lote(g, () -> {
                    for (int k = 1; k <= (int) cola; k++) {
                        float f = k / cola;
                        float temblor = Mth.sin(t * 6f + k * 0.4f + b.id()) * 1.6f * f;
                        int px = Math.round(x + dx / largo * k - dy / largo * temblor);
                        int py = Math.round(y + dy / largo * k + dx / largo * temblor);
                        DibujoGui.rect(g, px, py, px + 2, py + 1,
                                DibujoGui.alfa(color, (int) (230 * (1 - f) * (1 - f) * ap)));
                        if (k < cola * 0.6f) {
                            int ox = Math.round(-dy / largo * 2), oy = Math.round(dx / largo * 2);
                            DibujoGui.punto(g, px + ox, py + oy, DibujoGui.alfa(color, (int) (120 * (1 - f) * ap)));
                            DibujoGui.punto(g, px - ox, py - oy, DibujoGui.alfa(color, (int) (120 * (1 - f) * ap)));
                        }
                    }
                });
            }
            DibujoGui.brilloSuave(g, x, y, 14, color, (int) (90 * ap));
            DibujoGui.disco(g, x, y, elegido ? 4 : 3, DibujoGui.alfa(color, alfaBase));
            DibujoGui.disco(g, x, y, 1, DibujoGui.alfa(0xFFFFFFFF, alfaBase));
        } else {
            int rr = elegido ? 6 : 4;
            if (clas) DibujoGui.brilloSuave(g, x, y, rr + 10, color, (int) (80 * ap));
            // Asteroide con FORMA irregular estable por cuerpo (el mismo cuerpo siempre con su perfil),
            // generado fuera del lote (no anidar lotes).
            java.util.Random r = new java.util.Random(b.semilla());
            int[] radios = new int[12];
            for (int k = 0; k < radios.length; k++) radios[k] = Math.max(2, Math.round(rr * (0.65f + 0.5f * r.nextFloat())));
            DibujoGui.lote(g, () -> {
                for (int dy = -rr - 2; dy <= rr + 2; dy++) {
                    for (int dx = -rr - 2; dx <= rr + 2; dx++) {
                        double a = Math.atan2(dy, dx);
                        // The angle, shifted into 0..2π, picks one of 12 sectors; the final modulo
                        // guards the edge case where a == π yields index 12.
                        int borde = radios[(int) ((a + Math.PI) / (2 * Math.PI) * radios.length) % radios.length];
                        if (dx * dx + dy * dy <= borde * borde) {
                            // Light comes from the upper left: pixels toward -x, -y get brighter.
                            float luz = 0.55f + 0.45f * (-dx - dy) / (2 * rr);
                            DibujoGui.punto(g, x + dx, y + dy, DibujoGui.alfa(
                                    DibujoGui.mezcla(0xFF0A0C12, color, Mth.clamp(luz, 0.25f, 1f)),
                                    clas ? alfaBase : alfaBase * 2 / 3));
                        }
                    }
                }
            });
            if (clas) DibujoGui.punto(g, x - 1, y - 1, DibujoGui.alfa(0xFFFFFFFF, (int) (230 * ap)));
        }
        // Sin clasificar: un "?" junto al cuerpo.
        if (!clas) {
            texto(g, "?", x + 7, y - 12, DibujoGui.alfa(0xFFFFFFFF, 190), 1.1f);
        }
        return true;
    }

    // ------------------------------------------------------------------ retícula

    /** Retícula sobre el cuerpo seleccionado, con anillo de impacto al seleccionar y anillos de escaneo. */
    private void reticula(GuiGraphics g, int x, int y, float t, boolean escaneando) {
        float desde = t - tSeleccion; // segundos desde que se seleccionó

        // Esquinas que se cierran EN el objetivo: entran grandes y se abrazan.
        float cierre = 1f - Curvas.suave(desde / 0.5f);
        // The corners start 40 px wider and close in over 0.5 s; the breathing wobble only appears
        // once they have closed.
        int r = Math.round(15 + 40 * cierre * cierre + 2.6f * Mth.sin(t * 5f) * (1 - cierre));
        DibujoGui.esquinasCaja(g, x - r, y - r, x + r, y + r, 7, DibujoGui.alfa(0xFFFF9A3A, 255));
        // Anillo de IMPACTO al seleccionar: se expande y se apaga en 0.6 s.
        if (desde < 0.6f) {
            DibujoGui.anillo(g, x, y, Math.round(52 * (1f - cierre) + 6), DibujoGui.alfa(0xFFFFC24D, (int) (180 * (1f - desde / 0.6f))), 2);
        }

        // Escaneo en curso: anillos que se contraen hacia el núcleo.
        if (escaneando) {
            float f = (t * 0.9f) % 1f;
            DibujoGui.anillo(g, x, y, Math.round(34 - 24 * f), DibujoGui.alfa(0xFFFF9A3A, (int) (220 * (1 - f))), 1);
            DibujoGui.anillo(g, x, y, Math.round(52 - 40 * ((f + 0.5f) % 1f)), DibujoGui.alfa(0xFFFFC24D, (int) (140 * (1 - ((f + 0.5f) % 1f)))), 2);
        }
    }

    // ------------------------------------------------------------------ etiquetas y órbita

    /** Nombre junto al cuerpo, arriba a la derecha (o a la izquierda si no cabe), sobre una placa oscura. */
    private void etiqueta(GuiGraphics g, int x, int y, String nombre, int color, float escala) {
        float e = escala * 1.4f;
        int w = Math.round(font.width(nombre) * e);
        int nx = x + 22, ny = y - 28;
        // Labels flip to the left of the body when they would cross the map's right limit, which
        // is the panel edge while it is open.
        if (nx + w + 8 > limiteDer) nx = x - 22 - w; // si no cabe, al otro lado
        nx = Math.max(10, nx);
        // The label is kept between y 80 and H - 40 so it does not sit on the HUD title or fall
        // off the bottom.
        ny = Math.max(80, Math.min(H - 40, ny));
        g.fill(nx - 5, ny - 4, nx + w + 5, ny + Math.round(9 * e) + 3, 0xC014100C);
        g.fill(nx - 5, ny - 4, nx - 3, ny + Math.round(9 * e) + 3, DibujoGui.alfa(color, 220));
        texto(g, nombre, nx, ny, color, e);
    }

    /** Órbita elíptica real; el cuerpo seleccionado la recorre con una marcha de puntos pequeños. */
    private void orbita(GuiGraphics g, double cx, double cy, double radio, Orbita o, int color, float marcha) {
        DibujoGui.lote(g, () -> {
            int n = 220;
            // A positive marcha selects the dotted style; the dots advance 36 steps per second
            // along the 220-point orbit.
            int desplazamiento = (int) (marcha * 36);
            float[] ant = null;
            for (int k = 0; k <= n; k++) {
                double ex = k * Math.PI * 2 / n;
                float[] q = proyectar(cx, cy, radio, o.puntoEnExcentrica(ex));
                int px = Math.round(q[0]), py = Math.round(q[1]);
                if (marcha > 0) {
                    // Marcha de puntos: tramos vivos y tenues que avanzan con el tiempo.
                    if ((k + desplazamiento) % 10 < 6) DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(color, 235));
                    else DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(color, 60));
                } else if (ant != null) {
                    // Each pair of consecutive points is joined by Chebyshev-distance steps so the
                    // orbit line has no gaps.
                    int pasos = Math.max(1, (int) Math.max(Math.abs(px - ant[0]), Math.abs(py - ant[1])));
                    for (int s = 0; s <= pasos; s++) {
                        DibujoGui.punto(g, Math.round(ant[0] + (px - ant[0]) * s / pasos),
                                Math.round(ant[1] + (py - ant[1]) * s / pasos), color);
                    }
                }
                ant = new float[]{px, py};
            }
        });
    }

    /** Elipse punteada (las de referencia). */
    private void elipse(GuiGraphics g, double cx, double cy, int r, int color) {
        DibujoGui.lote(g, () -> {
            // At least 120 samples, or four per pixel of radius, and only every third sample is
            // drawn to make it dotted.
            int n = Math.max(120, r * 4);
            for (int k = 0; k < n; k++) {
                double a = k * Math.PI * 2 / n;
                if (k % 3 == 0) DibujoGui.punto(g, Math.round((float) (cx + Math.cos(a) * r)),
                        Math.round((float) (cy + Math.sin(a) * r * APLASTADO)), color);
            }
        });
    }

    // ------------------------------------------------------------------ HUD y leyenda

    private void hud(GuiGraphics g, Contexto c, float t, float p) {
        texto(g, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.titulo_solar").getString(), 22, 14, 0xFFFFB35C, 2.1f);
        int ancho = Math.round(font.width(net.minecraft.network.chat.Component.translatable("gui.celestech.radar.titulo_solar")) * 2.1f);
        if (Mth.sin(t * 4f) > -0.3f) DibujoGui.disco(g, 22 + ancho + 12, 24, 3, 0xFFFF5A3A); // pulso de baliza

        // Día de juego y tier del radar.
        texto(g, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.dia", String.format(java.util.Locale.ROOT, "%.1f", c.dia())).getString(), 22, 40, 0xFFB08A60, 1.5f);
        // The tier is clamped to 0..5 before indexing the colour table.
        texto(g, "T" + c.tier(), 22, 56,
                DibujoGui.COLOR_TIER[Mth.clamp(c.tier(), 0, 5)], 1.5f);

        // Aviso claro de la mejora si el tier aún no permite distinguir los cuerpos de fuera.
        if (c.tier() < 2) {
            List<String> aviso = EnvolverTexto.lineas(font,
                    net.minecraft.network.chat.Component.translatable("gui.celestech.radar.mejora_cuerpos").getString(), 340, 1.3f);
            for (int i = 0; i < aviso.size(); i++) {
                texto(g, aviso.get(i), 22, 74 + i * 14, 0xFFFF9A5A, 1.3f);
            }
        }

        // Leyenda de tipos: se apaga al abrirse el panel para no competir con él.
        float a = 1f - Mth.clamp(p * 2f, 0f, 1f);
        if (a > 0.02f) {
            int y = 16;
            for (TipoCuerpo tipo : TipoCuerpo.values()) {
                int x = W - 196;
                DibujoGui.disco(g, x, y + 5, 3, DibujoGui.alfa(tipo.color(), (int) (255 * a)));
                texto(g, net.minecraft.network.chat.Component.translatable("cuerpo.celestech." + tipo.id()).getString() + "  T" + tipo.tier(), x + 10, y,
                        DibujoGui.alfa(0xFFB8BEC8, (int) (210 * a)), 1.2f);
                y += 16;
            }
        }
    }

    // ------------------------------------------------------------------ panel de cuerpo

    /** Panel del cuerpo seleccionado: fondo oscuro casi opaco con un borde naranja difuminado, visor
     *  holográfico del cuerpo, sus datos según avanza el análisis y la barra de progreso. */
    private void panel(GuiGraphics g, int px, Contexto c, float t, float p) {
        int x1 = px + PW;
        CuerpoMenor b = SistemaSolar.cuerpo(c.elegido());
        if (b == null) return;
        boolean clas = clasificado(b, c.tier());
        // A body already recorded on the tablet counts as fully analysed; otherwise progress shows
        // only while analysing.
        float prog = c.tabletaCuerpo() == b.id() ? 1f : (c.analizando() ? c.progreso() : 0f);

        int color = clas ? b.tipo().color() : 0xFF8F97A3;

        // Fondo y borde difuminado hacia el mapa.
        g.fill(px, 0, x1, H, 0xEC070B14);
        int acento = 0xFFFF9A3A; // acento naranja del radar para el borde del panel
        for (int k = 0; k < 12; k++) g.fill(px - 12 + k, 0, px - 11 + k, H, DibujoGui.alfa(acento, 8 + k * 3));
        g.fill(px, 0, px + 2, H, DibujoGui.alfa(acento, 230));
        g.fill(px + 2, 0, px + 3, H, DibujoGui.alfa(acento, 70));

        texto(g, b.nombre(), px + 16, 12, 0xFFFFFFFF, 2.3f);
        // Cinco casillas: se encienden tantas como el tier que necesita el cuerpo.
        puntosTierFino(g, x1 - 14, 20, b.tipo().tier());
        // Solo la etiqueta de especie lleva el color del tipo — las cifras quedan neutras.
        texto(g, clas ? b.tipo().nombre().getString().toUpperCase(java.util.Locale.ROOT) : net.minecraft.network.chat.Component.translatable("gui.celestech.radar.senal_sin_clasificar").getString().toUpperCase(java.util.Locale.ROOT),
                px + 16, 36, color, 1.35f);

        // Visor holográfico del cuerpo.
        int vx0 = px + 12, vy0 = 54, vx1 = x1 - 12, vy1 = 182;
        // Recorte: nada pinta fuera del visor.
        DibujoGui.recortar(g, baseX + vx0 / FINO, baseY + vy0 / FINO, baseX + vx1 / FINO, baseY + vy1 / FINO);
        g.fillGradient(vx0, vy0, vx1, vy1, DibujoGui.mezcla(0xFF03050A, color, 0.10f), DibujoGui.mezcla(0xFF03050A, color, 0.30f));
        // Estrellas de fondo (de la capa intermedia).
        DibujoGui.lote(g, () -> {
            for (float[] e : ESTRELLAS[1]) {
                int sx = vx0 + Math.round(((e[0] * 3f + t * 0.02f) % 1f) * (vx1 - vx0));
                int sy = vy0 + Math.round(e[1] * (vy1 - vy0));
                DibujoGui.punto(g, sx, sy, DibujoGui.alfa(0xFFFFFFFF, (int) (170 * e[2] * (0.5f + 0.5f * Mth.sin(t * 2f + e[3])))));
            }
            // Líneas de horizonte en perspectiva bajo el cuerpo.
            for (int i = 1; i < 6; i++) {
                int y = vy1 - i * i * 3;
                DibujoGui.rect(g, vx0, y, vx1, y + 1, DibujoGui.alfa(color, 26));
            }
        });

        // El cuerpo. Sin clasificar: estática y un "?" parpadeante. Clasificado sin escanear: tiembla
        // bajo estática hasta que el análisis avanza; después se muestra su modelo.
        int mcx = (vx0 + vx1) / 2, mcy = (vy0 + vy1) / 2 + 4;
        if (!clas) {
            // The seed changes 14 times a second, so the static jitters at that rate yet stays
            // still within a step.
            java.util.Random r = new java.util.Random((long) (t * 14f) * 31L);
            // Estática de fondo.
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 260; i++) {
                    // The bounds leave room for the 3×1 static flecks so they stay inside the
                    // visor.
                    int sx = vx0 + r.nextInt(vx1 - vx0 - 3);
                    int sy = vy0 + r.nextInt(vy1 - vy0 - 1);
                    int v = 60 + r.nextInt(150);
                    DibujoGui.rect(g, sx, sy, sx + 3, sy + 1, 0x4A000000 | (v << 16) | (v << 8) | v);
                }
            });
            // Su nombre y su especie quedan OCULTOS aquí; solo se muestra el tier necesario.
            int t0 = 0xFFB8BEC8;
            int t1 = 0xFF6A707A;
            texto(g, "?", mcx - Math.round(font.width("?") * 6 / 2f), mcy - 28, Mth.sin(t * 7f) > -0.6f ? t0 : t1, 6f);
            centrado(g, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.requiere_tier", b.tipo().tier()).getString(),
                    mcx, vy1 - 26, 0xFFFF9A5A, 1.4f);
        } else if (prog >= 0.20f) {
            DibujoGui.brilloSuave(g, mcx, mcy, 84, color, 52);
            MeteoritoModelo.dibujar(g, mcx, mcy, b.tipo() == TipoCuerpo.COMETA ? 100f : 112f,
                    pielDe(b.tipo()), DibujoGui.mezcla(0xFFFFB060, color, 0.3f), 0.55f, 0f);
        } else {
            // Pre-escaneo: el cuerpo tiembla (cada vez menos según avanza) bajo ruido de estática.
            float temblor = (1f - prog / 0.20f) * 6.4f;
            int dx = Math.round(Mth.sin(t * 41f) * temblor + Mth.sin(t * 17f) * temblor * 0.5f);
            int dy = Math.round(Mth.cos(t * 37f) * temblor * 0.6f);
            MeteoritoModelo.dibujar(g, mcx + dx, mcy + dy, 108f, "desconocido", 0xFF8A93A0, 0.45f, 0f);
            java.util.Random r = new java.util.Random((long) (t * 14f) * 31L);
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 180; i++) {
                    int sx = vx0 + r.nextInt(vx1 - vx0 - 3);
                    int sy = vy0 + r.nextInt(vy1 - vy0 - 1);
                    int v = 70 + r.nextInt(150);
                    DibujoGui.rect(g, sx, sy, sx + 3, sy + 1, 0x44000000 | (v << 16) | (v << 8) | v);
                }
            });
        }
        // Líneas de barrido del visor.
        for (int y = vy0; y < vy1; y += 3) g.fill(vx0, y, vx1, y + 1, 0x14000000);
        // Escaneo en curso: un haz que recorre la vista.
        if (c.analizando()) {
            int y = vy0 + Math.round((t * 0.6f) % 1f * (vy1 - vy0));
            g.fillGradient(vx0, y - 12, vx1, y, 0x00FF9A3A, 0x40FF9A3A);
            g.fill(vx0, y, vx1, y + 1, 0xB0FF9A3A);
        }
        // Se suelta el recorte del visor (volviendo al de la vista si hace falta) y se marcan sus esquinas.
        DibujoGui.soltarRecorte(g);
        // Releasing the visor clip may leave no clip at all; the view clip is restored then so the
        // rest of the panel stays inside the view.
        if (DibujoGui.fueraDeVentana()) DibujoGui.recortar(g, baseX, baseY, baseX + ANCHO, baseY + ALTO);
        DibujoGui.esquinasCaja(g, vx0 + 2, vy0 + 2, vx1 - 3, vy1 - 3, 10, 0xC0FF9A3A);

        // Sin clasificar: el panel no muestra datos.
        if (!clas) return;

        // Datos conocidos al instante.
        double dia = c.dia();
        int fy = 190;
        int a = 0xFFD8B890;
        String dist = String.format(java.util.Locale.ROOT, "%.2f UA", b.distanciaATierra(dia));
        fila(g, px + 16, fy, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.f.distancia").getString(), dist, 0xFFFFFFFF);

        // Datos que se revelan según avanza el análisis.
        if (prog >= 0.5f) {
            double masa = b.masaMegatoneladas();
            String m = masa >= 1000 ? String.format(java.util.Locale.ROOT, "%.1f Gt", masa / 1000.0)
                    : String.format(java.util.Locale.ROOT, "%d Mt", Math.round(masa));
            fila(g, px + 140, fy, "Ø", TabletaMisionItem.tamano(b.tamanoMetros()), a);
            fila(g, px + 16, fy + 14, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.f.masa").getString(), m, a);
        }
        if (prog >= 0.8f) {
            // Velocidad orbital por vis-viva, a partir del radio actual y el semieje.
            double rr = b.orbita().radio(dia);
            // Vis-viva with 29.78 km/s as the speed at 1 UA on a circular orbit; e.g. r = a = 1
            // gives 29.78. The 0.01 floor avoids the root of a negative number.
            double v = 29.78 * Math.sqrt(Math.max(0.01, 2.0 / rr - 1.0 / b.orbita().a()));
            fila(g, px + 140, fy + 14, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.f.velocidad").getString(), String.format(java.util.Locale.ROOT, "%.1f km/s", v), a);
            fila(g, px + 16, fy + 28, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.f.rotacion").getString(),
                    String.format(java.util.Locale.ROOT, "%.0f h", b.rotacionHoras()), a);
            fila(g, px + 140, fy + 28, net.minecraft.network.chat.Component.translatable("gui.celestech.radar.f.orbita").getString(), String.format(java.util.Locale.ROOT, "%.1f d", b.orbita().periodoDias()), a);
        }
        if (prog >= 1.0f) {
            PlanMision plan = SistemaSolar.plan(b, dia);
            // Depósitos con mini barra (llena a 150k mB).
            depositoMini(g, px + 16, fy + 44, 116, "O₂", plan.oxigenoMb(), 0xFF9CCBFF);
            depositoMini(g, px + 140, fy + 44, 112, "H₂", plan.hidrogenoMb(), 0xFFD8ECFF);
            // Ventana de lanzamiento: si es "ahora", parpadea.
            SistemaSolar.Ventana ventana = ventanaPara(b, dia);
            double faltan = ventana.dia() - dia;
            // Under 0.3 game days counts as now, including windows already slightly past.
            boolean ahora = faltan < 0.3;
            String texto = ahora
                    ? net.minecraft.network.chat.Component.translatable("gui.celestech.radar.ventana_ahora").getString()
                    : net.minecraft.network.chat.Component.translatable("gui.celestech.radar.ventana",
                    String.format(java.util.Locale.ROOT, "%.1f", faltan), String.format(java.util.Locale.ROOT, "%.2f", ventana.distanciaUA())).getString();
            texto(g, texto, px + 16, fy + 68, ahora && Mth.sin(t * 8f) < 0.0f ? 0xFFFFFFFF : 0xFF8FE3A8, 1.35f);
        }

        // Barra segmentada de progreso + estado.
        int by = 280;
        g.fill(px + 14, by, x1 - 14, by + 14, 0xFF0E1116);
        int seg = 32, lleno = Math.round(prog * seg);
        // The bar's inner width is split into 32 equal segments; integer division can leave a few
        // pixels unused at the right end.
        int ancho = (x1 - px - 32) / seg;
        for (int i = 0; i < seg; i++) {
            int sx = px + 16 + i * (x1 - px - 32) / seg;
            // The last filled segment flickers only while analysis is running.
            int col = i < lleno ? (i == lleno - 1 && c.analizando() && Mth.sin(t * 10f) > 0 ? 0xFFFFE6C0 : 0xFFFF9A3A) : 0xFF2A1E14;
            g.fill(sx, by + 2, sx + ancho - 1, by + 12, col);
        }
        String estado = c.estado();
        int anchoTexto = Math.round(font.width(estado) * 1.2f);
        int ex = (px + x1) / 2 - anchoTexto / 2;
        g.fill(ex - 6, by + 2, ex + anchoTexto + 6, by + 12, 0xD00A0D12);
        // El estado lleva su propio color, que indica lo que está pasando.
        texto(g, estado, ex, by + 3, c.colorEstado(), 1.2f);
    }

    /** Cinco casillas finas: se encienden tantas como el tier indicado, con el color de ese tier. */
    private void puntosTierFino(GuiGraphics g, int x, int y, int tier) {
        for (int i = 0; i < 5; i++) {
            int px = x - (4 - i) * 12;
            g.fill(px - 4, y - 4, px + 4, y + 4, i < tier ? DibujoGui.COLOR_TIER[Mth.clamp(tier, 0, 5)] : 0xFF2A2E36);
        }
    }

    /** La mejor ventana se recalcula a lo sumo una vez por día de juego y por cuerpo, no por frame. */
    private int ventanaCuerpo = -1;
    private long ventanaDia = Long.MIN_VALUE;
    private SistemaSolar.Ventana ventana;

    private SistemaSolar.Ventana ventanaPara(CuerpoMenor c, double dia) {
        long entero = (long) Math.floor(dia);
        // Recomputed when the body changes or the whole game day changes, so the 140-day search
        // runs at most once per day per body.
        if (ventana == null || ventanaCuerpo != c.id() || ventanaDia != entero) {
            ventana = SistemaSolar.mejorVentana(c, dia, 140.0);
            ventanaCuerpo = c.id();
            ventanaDia = entero;
        }
        return ventana;
    }

    private void fila(GuiGraphics g, int x, int y, String etiqueta, String valor, int color) {
        texto(g, etiqueta, x, y, 0xFF8A919B, 1.15f);
        texto(g, valor, x + Math.round(font.width(etiqueta) * 1.15f) + 6, y, color, 1.35f);
    }

    /** Depósito con mini barra, llena a 150k mB. */
    private void depositoMini(GuiGraphics g, int x, int y, int ancho, String simbolo, int mb, int color) {
        // German locale groups thousands with dots, e.g. 150000 shows as 150.000.
        texto(g, simbolo + " " + String.format(java.util.Locale.GERMAN, "%,d", mb), x, y, color, 1.2f);
        g.fill(x, y + 14, x + ancho, y + 20, 0xFF0E1116);
        // The fill is proportional to mb/150000 and clamped, so larger deposits show a full bar.
        g.fill(x + 1, y + 15, x + 1 + Math.round((ancho - 2) * Mth.clamp(mb / 150000f, 0f, 1f)), y + 19, color);
    }

    private static String pielDe(TipoCuerpo tipo) {
        // The switch must cover every TipoCuerpo value; a new type will not compile until it gets
        // a skin.
        return switch (tipo) {
            case ASTEROIDE_METALICO -> "hierro";
            case ASTEROIDE_NUCLEO -> "oro";
            case COMETA -> "polvo_estelar";
        };
    }

    // ------------------------------------------------------------------ utilidades de texto

    private void texto(GuiGraphics g, String str, int x, int y, int color, float escala) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(escala, escala, 1f);
        // Text is drawn at the origin after translating and scaling, so the scale does not move
        // its position.
        g.drawString(font, str, 0, 0, color, false);
        g.pose().popPose();
    }

    private void centrado(GuiGraphics g, String str, int cx, int y, int color, float escala) {
        texto(g, str, cx - Math.round(font.width(str) * escala / 2f), y, color, escala);
    }

    // ------------------------------------------------------------------ consultas para el hit-test

    /** Identificador del cuerpo bajo el ratón en el último dibujado, o -1. */
    int bajoRaton() { return encima; }

    /** El ratón estaba encima del panel lateral en el último dibujado — ahí no hay cuerpo que pillar. */
    boolean ratonEnPanel() { return ratonEnPanel; }
}
