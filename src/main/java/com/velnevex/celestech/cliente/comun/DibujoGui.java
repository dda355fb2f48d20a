package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.astro.AstroAnimable;
import com.velnevex.celestech.cliente.astro.AstroRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Primitivas de dibujo para las GUIs.
 * <p>
 * Las primitivas se emiten sobre un lote compartido de {@code RenderType.gui()}.
 */
public final class DibujoGui {

    // ---- colores ----
    public static final int ACENTO = 0xFFFF9A3A;
    public static final int ACENTO_2 = 0xFFFFC24D;
    public static final int TEXTO = 0xFFC8CDD3;
    public static final int GRIS = 0xFF8A919B;
    public static final int AMBAR = 0xFFFFD27A;
    public static final int ROJO = 0xFFFF6A5A;
    public static final int VERDE = 0xFF8FE3A8;
    public static final int COBRE = 0xFFD08850;
    public static final int NARANJA = 0xFFFF9A3A;

    /** Color según el tier (0–5). */
    public static final int[] COLOR_TIER = {0, 0xFF9AA3AD, 0xFFD9A441, 0xFFCFE6FF, 0xFFB77BFF, 0xFF6A4BD6};

    /* -------------------------------------------------------------- lote */

    private static VertexConsumer lote;
    private static Matrix4f matrizLote;
    private static int escalaFuera;
    private static int altoFuera;

    private DibujoGui() {}

    /**
     * Corre {@code dibujo} con el lote de primitivas abierto.
     * <p>
     * Anidable: solo se vacía al cerrar el lote más externo.
     */
    public static void lote(GuiGraphics g, Runnable dibujo) {
        // A nested call draws into the outer batch and leaves flushing to it, so only the
        // outermost call opens and closes.
        if (lote != null) { dibujo.run(); return; } // ya hay lote abierto: anidado
        lote = g.bufferSource().getBuffer(RenderType.gui());
        matrizLote = g.pose().last().pose();
        try {
            dibujo.run();
        } finally {
            // Cleared in finally so an exception inside the drawing never leaves a stale consumer
            // that later primitives would write into.
            lote = null;
            matrizLote = null;
            // fuera de ventana no se vacía aquí
            if (!fueraDeVentana()) g.flush();
        }
    }

    /** Vacía lo encolado ahora, sin cerrar el recorte. */
    public static void vaciar(GuiGraphics g) {
        g.flush();
    }

    /* -------------------------------------------------------- primitivas */

    /** Rectángulo {@code [x0,x1) × [y0,y1)}. */
    public static void rect(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Without an open batch each rectangle goes through GuiGraphics.fill on its own instead of
        // into the shared consumer.
        if (lote == null) {
            g.fill(x0, y0, x1, y1, color);
            return;
        }
        // Vertex order x0y0, x0y1, x1y1, x1y0 matches the order fill uses for the gui render type.
        lote.addVertex(matrizLote, x0, y0, 0f).setColor(color);
        lote.addVertex(matrizLote, x0, y1, 0f).setColor(color);
        lote.addVertex(matrizLote, x1, y1, 0f).setColor(color);
        lote.addVertex(matrizLote, x1, y0, 0f).setColor(color);
    }

    /** Cuadrilátero libre con color por vértice (abanicos, halos). */
    public static void cuad(GuiGraphics g,
                            float ax, float ay, int ca,
                            float bx, float by, int cb,
                            float cx, float cy, int cc,
                            float dx, float dy, int cd) {
        if (lote == null) {
            // Opens a batch just for this quad and re-enters, so the quad path always writes
            // straight into a consumer.
            lote(g, () -> cuad(g, ax, ay, ca, bx, by, cb, cx, cy, cc, dx, dy, cd));
            return;
        }
        // El orden de los vértices se invierte según el signo del área.
        float piel = (bx - ax) * (cy - ay) - (cx - ax) * (by - ay);
        // piel and piel2 are twice the signed areas of triangles ABC and ACD; their sum is twice
        // the quad's signed area.
        float piel2 = (cx - ax) * (dy - ay) - (dx - ax) * (cy - ay);
        float area = piel + piel2;
        // With positive area the points are sent as A, D, C, B, so both windings end up in the
        // same order and neither is culled.
        if (area > 0) {
            lote.addVertex(matrizLote, ax, ay, 0f).setColor(ca);
            lote.addVertex(matrizLote, dx, dy, 0f).setColor(cd);
            lote.addVertex(matrizLote, cx, cy, 0f).setColor(cc);
            lote.addVertex(matrizLote, bx, by, 0f).setColor(cb);
        } else {
            lote.addVertex(matrizLote, ax, ay, 0f).setColor(ca);
            lote.addVertex(matrizLote, bx, by, 0f).setColor(cb);
            lote.addVertex(matrizLote, cx, cy, 0f).setColor(cc);
            lote.addVertex(matrizLote, dx, dy, 0f).setColor(cd);
        }
    }

    /** Degradado vertical en un rectángulo. */
    public static void degradado(GuiGraphics g, float x0, float y0, float x1, float y1,
                                 int colorArriba, int colorAbajo) {
        // Corners go top-left, bottom-left, bottom-right, top-right; the top two get colorArriba
        // and the bottom two colorAbajo.
        cuad(g, x0, y0, colorArriba, x0, y1, colorAbajo, x1, y1, colorAbajo, x1, y0, colorArriba);
    }

    /** Resplandor radial: abanico de 32 pasos, color pleno al centro → transparente al borde. */
    public static void resplandor(GuiGraphics g, float cx, float cy, float rx, float ry,
                                  int colorRgb, int alfa) {
        // Zero alpha or a zero radius would draw nothing visible, so it returns before opening a
        // batch.
        if (alfa <= 0 || rx <= 0 || ry <= 0) return;
        int centro = alfa(colorRgb, alfa);
        // The ring at 0.4 of the radius gets 30% of the centre alpha, e.g. 200 gives 60.
        int medio = alfa(colorRgb, alfa * 3 / 10);
        int borde = alfa(colorRgb, 0);
        lote(g, () -> {
            final int n = 32;
            for (int i = 0; i < n; i++) {
                float a0 = i * Mth.TWO_PI / n;
                float a1 = (i + 1) * Mth.TWO_PI / n;
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // núcleo hasta 0.4 del radio y halo desde ahí hasta el borde
                cuad(g, cx, cy, centro, cx + rx * 0.4f * c0, cy + ry * 0.4f * s0, medio,
                        cx + rx * 0.4f * c1, cy + ry * 0.4f * s1, medio, cx, cy, centro);
                // Outer band: from the 0.4 ring at medio alpha out to the full radius at zero
                // alpha.
                cuad(g, cx + rx * 0.4f * c0, cy + ry * 0.4f * s0, medio,
                        cx + rx * c0, cy + ry * s0, borde,
                        cx + rx * c1, cy + ry * s1, borde,
                        cx + rx * 0.4f * c1, cy + ry * 0.4f * s1, medio);
            }
        });
    }

    /* --------------------------------------------- dibujo fuera de la ventana */

    /**
     * Dibuja fuera de la ventana a {@code escala} píxeles reales por píxel de GUI, con
     * {@code alto} píxeles de GUI de alto, hasta llamar a {@link #terminarFueraDeVentana()}.
     * <p>
     * Las coordenadas siguen siendo las de GUI; {@code recortar} las traduce.
     */
    static void empezarFueraDeVentana(int escala, int alto) {
        escalaFuera = escala;
        altoFuera = alto;
    }

    static void terminarFueraDeVentana() {
        escalaFuera = 0;
    }

    public static boolean fueraDeVentana() {
        return escalaFuera > 0;
    }

    // Desplazamiento y escala que se aplican a los recortes en ventana.
    private static float recDesX, recDesY, recEscala = 1f;

    /** Desplazamiento y escala que se aplican a los recortes en ventana. */
    public static void transformarRecortes(float desX, float desY, float escala) {
        recDesX = desX;
        recDesY = desY;
        recEscala = escala;
    }

    private static float anidX, anidY, anidEscala = 1f;

    /**
     * Recortes anidados: las coordenadas dadas a {@link #recortar} se transforman primero
     * con este desplazamiento y escala.
     */
    public static void anidarRecortes(float desX, float desY, float escala) {
        anidX = desX;
        anidY = desY;
        anidEscala = escala;
    }

    /**
     * Recorta a un rectángulo. En ventana delega en {@link GuiGraphics#enableScissor};
     * fuera de ventana usa el scissor de GL directamente.
     */
    public static void recortar(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // The nesting transform is skipped when it is the identity, so plain coordinates pass
        // through unrounded.
        if (anidEscala != 1f || anidX != 0f || anidY != 0f) {
            float ax = anidX + x0 * anidEscala, ay = anidY + y0 * anidEscala;
            float bx = anidX + x1 * anidEscala, by = anidY + y1 * anidEscala;
            // redondeado, no truncado
            x0 = Math.round(ax);
            y0 = Math.round(ay);
            x1 = Math.round(bx);
            y1 = Math.round(by);
        }
        if (escalaFuera == 0) {
            // In-window clips are mapped by recDesX/recDesY and recEscala, then rounded to whole
            // GUI pixels.
            g.enableScissor(Math.round(recDesX + x0 * recEscala),
                    Math.round(recDesY + y0 * recEscala),
                    Math.round(recDesX + x1 * recEscala),
                    Math.round(recDesY + y1 * recEscala));
            return;
        }
        // Se vacía lo encolado antes de cambiar el scissor; GL cuenta la Y desde abajo.
        g.flush();
        // The GL scissor takes x, y, width, height in real pixels with Y measured from the bottom:
        // alto 100, escala 2, y0 10, y1 30 gives y 140 and height 40.
        RenderSystem.enableScissor(x0 * escalaFuera,
                (altoFuera - y1) * escalaFuera, (x1 - x0) * escalaFuera, (y1 - y0) * escalaFuera);
    }

    /** Suelta el último recorte. */
    public static void soltarRecorte(GuiGraphics g) {
        if (escalaFuera == 0) {
            g.disableScissor();
            return;
        }
        // Se vacía lo encolado antes de soltar el scissor.
        g.flush();
        // Only the GL scissor is released here, not GuiGraphics' scissor stack, so calls must pair
        // with recortar made in the same mode.
        RenderSystem.disableScissor();
    }

    /** Un píxel. */
    public static void punto(GuiGraphics g, int x, int y, int color) {
        rect(g, x, y, x + 1, y + 1, color);
    }

    /** Disco lleno, por líneas horizontales. */
    public static void disco(GuiGraphics g, int cx, int cy, int r, int color) {
        final int rr = r;
        final int ccx = cx, ccy = cy, cc = color;
        lote(g, () -> {
            for (int dy = -rr; dy <= rr; dy++) {
                // Half-width of the row at height dy; the cast truncates, e.g. r 5 and dy 3 give
                // 4.
                int w = (int) Math.sqrt(rr * rr - dy * dy);
                // The extra +1 makes each row symmetric around cx, 2w+1 pixels wide.
                rect(g, ccx - w, ccy + dy, ccx + w + 1, ccy + dy + 1, cc);
            }
        });
    }

    /** Anillo fino de puntos. */
    public static void anillo(GuiGraphics g, int cx, int cy, int r, int color, int pasos) {
        lote(g, () -> {
            // At least 24 angle steps, otherwise six per pixel of radius; pasos skips steps, so
            // pasos must be at least 1 or the loop never ends.
            int n = Math.max(24, r * 6);
            for (int i = 0; i < n; i += pasos) {
                float a = i * Mth.TWO_PI / n;
                punto(g, Math.round(cx + r * Mth.cos(a)), Math.round(cy + r * Mth.sin(a)), color);
            }
        });
    }

    /** Línea de píxeles. */
    public static void linea(GuiGraphics g, float ax, float ay, float bx, float by, int color) {
        lote(g, () -> {
            float dx = bx - ax, dy = by - ay;
            // One dot per pixel of the longer axis, and at least one step so a zero-length line
            // still draws both end points.
            int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
            for (int i = 0; i <= n; i++) {
                punto(g, Math.round(ax + dx * i / n), Math.round(ay + dy * i / n), color);
            }
        });
    }

    /** Brillo: cuadrado de lado {@code 2·dist+1} con las esquinas recortadas. */
    public static void brillo(GuiGraphics g, int x, int y, int dist, int color) {
        lote(g, () -> {
            // Two overlapping rectangles form the square minus its four corner pixels; dist 1
            // gives a 3×3 plus shape.
            rect(g, x - dist, y - dist + 1, x + dist + 1, y + dist, color);
            rect(g, x - dist + 1, y - dist, x + dist, y + dist + 1, color);
        });
    }

    /** Halo suave: discos concéntricos cada 3 px, más opacos hacia el centro. */
    public static void brilloSuave(GuiGraphics g, int cx, int cy, int r, int color, int alfa) {
        lote(g, () -> {
            for (int k = r; k > 0; k -= 3) {
                // Alpha rises from 4 at the outer disc towards alfa/3 + 4 near the centre, and
                // overlapping discs add up; r must not be 0 or the division fails, though a loop
                // would not run then.
                disco(g, cx, cy, k, alfa(color, alfa * (r - k) / r / 3 + 4));
            }
        });
    }

    /** Esquinas de corchetes [ ] alrededor de un punto (astro seleccionado). */
    public static void esquinas(GuiGraphics g, int cx, int cy, int radio, int color) {
        int x0 = cx - radio, y0 = cy - radio, x1 = cx + radio, y1 = cy + radio;
        int l = 3;
        esquinasCaja(g, x0, y0, x1, y1, l, color);
    }

    /** Esquinas de corchetes [ ] sobre un rectángulo {@code [x0,x1]×[y0,y1]} con lado {@code l}. */
    public static void esquinasCaja(GuiGraphics g, int x0, int y0, int x1, int y1, int l, int color) {
        lote(g, () -> {
            rect(g, x0, y0, x0 + l, y0 + 1, color);
            rect(g, x0, y0, x0 + 1, y0 + l, color);
            rect(g, x1 - l + 1, y0, x1 + 1, y0 + 1, color);
            rect(g, x1, y0, x1 + 1, y0 + l, color);
            rect(g, x0, y1, x0 + l, y1 + 1, color);
            rect(g, x0, y1 - l + 1, x0 + 1, y1 + 1, color);
            rect(g, x1 - l + 1, y1, x1 + 1, y1 + 1, color);
            rect(g, x1, y1 - l + 1, x1 + 1, y1 + 1, color);
        });
    }

    /** Cinco puntos alineados a la derecha (tier); encendidos en el tier, tenues el resto. */
    public static void puntosTier(GuiGraphics g, int derechaX, int centroY, int tier) {
        lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                // The last dot ends 2 px before derechaX: each dot is 4 px wide with a 6 px pitch.
                int x = derechaX - (5 - i) * 6;
                // The tier is clamped only for the color lookup; tier 0 draws all five dots dim.
                rect(g, x, centroY, x + 4, centroY + 4, i < tier ? COLOR_TIER[Mth.clamp(tier, 0, 5)] : 0xFF2A2E35);
            }
        });
    }

    /** Barra horizontal segmentada. {@code cabezaOscura}: color del último segmento lleno (0: sin cabeza). */
    public static void barraSegmentos(GuiGraphics g, int x0, int y0, int x1, int alto,
                                      int segmentos, float progreso, int colorLleno, int cabezaOscura) {
        // progreso is clamped to 0–1 and rounded, e.g. 0.46 of 10 segments lights 5.
        int llenos = Math.round(Mth.clamp(progreso, 0f, 1f) * segmentos);
        lote(g, () -> {
            for (int i = 0; i < segmentos; i++) {
                int sx = x0 + i * (x1 - x0) / segmentos;
                // Each segment leaves a 1 px gap on its right; segmentos must be above 0 or this
                // divides by zero.
                int sw = (x1 - x0) / segmentos - 1;
                boolean lleno = i < llenos;
                int color = lleno
                        ? (i == llenos - 1 && cabezaOscura != 0 ? cabezaOscura : colorLleno)
                        : 0xFF22262C;
                rect(g, sx, y0, sx + sw, y0 + alto, color);
                // Only bars taller than 2 px get the highlight line, half colorLleno and half
                // white.
                if (lleno && alto > 2) rect(g, sx, y0, sx + sw, y0 + 1, mezcla(colorLleno, 0xFFFFFFFF, 0.5f));
            }
        });
    }

    /* --------------------------------------------------------- helpers */

    /** Un RGB con el alfa dado (0–255). */
    public static int alfa(int colorRgb, int a) {
        // The alpha is clamped to 0–255 and any alpha already in colorRgb is dropped.
        return (Mth.clamp(a, 0, 255) << 24) | (colorRgb & 0x00FFFFFF);
    }

    /** Mezcla lineal entre dos ARGB. */
    public static int mezcla(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        int r = (int) Mth.lerp(t, ar, br), gg = (int) Mth.lerp(t, ag, bg), bl = (int) Mth.lerp(t, ab, bb);
        // The result is always opaque: the alphas of a and b are ignored.
        return 0xFF000000 | r << 16 | gg << 8 | bl;
    }

    /** Estrellas de fondo: {@code n} entradas {@code {x,y,alfa,radioPx}} dentro del disco unidad. */
    public static float[][] estrellasDeFondo(int n, long semilla) {
        Random r = new Random(semilla);
        float[][] e = new float[n][];
        for (int i = 0; i < n; i++) {
            // The square root of the distance spreads stars evenly over the disc's area instead of
            // crowding the centre.
            float a = r.nextFloat() * Mth.TWO_PI, d = (float) Math.sqrt(r.nextFloat());
            e[i] = new float[]{Mth.cos(a) * d, Mth.sin(a) * d,
                    0.3f + 0.7f * r.nextFloat(), 1f + 3f * r.nextFloat()};
        }
        return e;
    }

    /* --------------------------------------------------- ilustración 3D */

    private static final AstroRenderer ASTROS = new AstroRenderer();
    private static final Map<TipoAstro, AstroAnimable> ANIMABLES = new EnumMap<>(TipoAstro.class);

    /**
     * Ilustra un astro girando sobre su eje, con una sola instancia animable por tipo.
     * Se voltea de plano, se ladea con una oscilación lenta y después gira sobre su eje.
     */
    public static void astro(GuiGraphics g, TipoAstro tipo, int cx, int cy, float escala,
                             float partialTick, float segundos) {
        // One AstroAnimable per type is kept for the life of the class and reused on every call.
        AstroAnimable anim = ANIMABLES.computeIfAbsent(tipo, t -> {
            AstroAnimable a = new AstroAnimable();
            a.setTipo(t);
            return a;
        });

        // The batched GUI geometry is flushed before the pose changes so it is not drawn with the
        // astro transform.
        g.flush(); // vaciar lo encolado antes de tocar la pose
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 120);              // z sobre las capas del HUD
        float s = escala * tipo.escala();
        // Negative z scale flips depth so the model faces the viewer in GUI space.
        pose.scale(s, s, -s); // invierte z
        pose.mulPose(Axis.ZP.rotationDegrees(180f));
        pose.mulPose(Axis.XP.rotationDegrees(-14f + 4f * Mth.sin(segundos * 0.7f))); // ladeo
        // 18 degrees per second is one full turn every 20 s.
        pose.mulPose(Axis.YP.rotationDegrees(segundos * 18f % 360f)); // gira

        ASTROS.renderAstro(pose, anim, g.bufferSource(), partialTick);
        // Flushed while the pose is still pushed so the astro draws with its transform before
        // popPose.
        g.flush();
        pose.popPose();
    }

    /* --------------------------------------------------- iconos de botón */

    /** Icono dibujado a píxeles en los botones. */
    public enum Icono { RADAR, CANCELAR, DISPARO, SOL, GAS }

    /**
     * Botón de 58×20 con textura (estados normal / encima / deshabilitado) y un icono
     * dibujado a píxeles a la izquierda del texto centrado.
     */
    public static class Boton extends AbstractButton {

        private final ResourceLocation textura;
        private final int u;
        private final int tamTextura;
        private final Icono icono;
        private final Runnable accion;

        public Boton(ResourceLocation textura, int u, int tamTextura, int x, int y,
                     Component texto, Icono icono, Runnable accion) {
            // The size is fixed at 58×20; the texture is 58×20 per state.
            super(x, y, 58, 20, texto);
            this.textura = textura;
            this.u = u;
            this.tamTextura = tamTextura;
            this.icono = icono;
            this.accion = accion;
        }

        @Override
        public void onPress() {
            accion.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
            boolean encima = this.active && this.isHoveredOrFocused();
            // Flushed first so queued batch geometry is drawn beneath the button texture.
            vaciar(g);
            g.blit(textura, getX(), getY(), u,
                    !this.active ? 44f : (encima ? 22f : 0f), this.width, this.height, tamTextura, tamTextura);

            int color = !this.active ? 0xFF5A616B : (encima ? 0xFFFFFFFF : 0xFFDCE3EA);
            int color2 = switch (icono) {
                case RADAR -> ACENTO;
                case SOL -> ACENTO_2;
                case CANCELAR -> ROJO;
                case GAS -> 0xFFB8E0FF;
                default -> NARANJA;
            };
            if (!this.active) color2 = 0xFF4A515B;

            // el icono va en la parte izquierda del botón
            int ix = this.getX() + 5;
            int iy = this.getY() + 6;
            switch (icono) {
                case RADAR -> { // abanico desde la esquina
                    g.fill(ix, iy + 1, ix + 1, iy + 6, color2);
                    g.fill(ix + 1, iy + 6, ix + 6, iy + 7, color2);
                    g.fill(ix + 2, iy + 4, ix + 3, iy + 5, color2);
                    g.fill(ix + 3, iy + 3, ix + 4, iy + 4, color2);
                    g.fill(ix + 4, iy + 1, ix + 6, iy + 3, color2);
                }
                case CANCELAR -> { // X de 6 px
                    for (int i = 0; i < 6; i++) {
                        g.fill(ix + i, iy + i, ix + i + 1, iy + i + 1, color2);
                        g.fill(ix + 5 - i, iy + i, ix + 6 - i, iy + i + 1, color2);
                    }
                }
                case DISPARO -> { // cruz de puntería
                    g.fill(ix + 3, iy, ix + 4, iy + 2, color2);
                    g.fill(ix + 3, iy + 5, ix + 4, iy + 7, color2);
                    g.fill(ix, iy + 3, ix + 2, iy + 4, color2);
                    g.fill(ix + 5, iy + 3, ix + 7, iy + 4, color2);
                    g.fill(ix + 3, iy + 3, ix + 4, iy + 4, color2);
                }
                case SOL -> { // núcleo con destellos
                    g.fill(ix + 2, iy + 2, ix + 5, iy + 5, color2);
                    g.fill(ix + 3, iy, ix + 4, iy + 1, color2);
                    g.fill(ix + 3, iy + 6, ix + 4, iy + 7, color2);
                    g.fill(ix, iy + 3, ix + 1, iy + 4, color2);
                    g.fill(ix + 6, iy + 3, ix + 7, iy + 4, color2);
                    for (int[] d : new int[][]{{1,1},{5,1},{1,5},{5,5}}) // diagonales tenues
                        g.fill(ix + d[0], iy + d[1], ix + d[0] + 1, iy + d[1] + 1, alfa(color2, 150));
                }
                case GAS -> { // nube
                    g.fill(ix + 1, iy + 2, ix + 6, iy + 4, color2);
                    g.fill(ix + 2, iy + 1, ix + 4, iy + 2, color2);
                    g.fill(ix + 4, iy, ix + 6, iy + 2, alfa(color2, 170));
                    // tallo y base debajo
                    g.fill(ix + 3, iy + 4, ix + 4, iy + 7, color2);
                    g.fill(ix + 2, iy + 6, ix + 5, iy + 7, color2);
                }
            }

            Font font = Minecraft.getInstance().font;
            g.drawString(font, getMessage(),
                    this.getX() + 35 - font.width(getMessage()) / 2,
                    this.getY() + 6, color, true);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            this.defaultButtonNarrationText(out);
        }
    }
}
