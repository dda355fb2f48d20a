package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Lienzo de pintura para una cara de monitor: coordenadas en píxeles (0,0 arriba a la izquierda),
 * transformadas con la matriz {@code m} al espacio del modelo.
 *
 * <p>Las luces (rectángulos, anillos, discos) van al buffer de luz; los velos y las imágenes usan
 * su propio tipo de render; el texto se acumula y se vuelca en {@link #terminar()}.
 */
public final class LienzoMonitor {
    public final float ancho, alto;
    /** Transforma las coordenadas del lienzo al espacio del modelo. */
    private final Matrix4f m;
    private final MultiBufferSource buffers;
    private final Font font;
    private final List<Runnable> textos = new ArrayList<>();
    private VertexConsumer luz;
    /** Profundidad del velo (detrás) y de la luz (delante) respecto al plano del texto. */
    private static final float Z_VELO = -0.4f, Z_LUZ = 0.5f;
    /** Brillo del holograma (>=0: las imágenes usan el tipo holograma); -1 = sin uso. */
    float holograma = -1;
    private static final ResourceLocation BLANCO = CelesTech.id("textures/misc/blanco.png");
    /** Multiplicador global de opacidad. */
    float fuerza = 1f;
    /** Margen lateral de seguridad del texto, en píxeles. */
    private static final float MARGEN_TEXTO = 3f;

    LienzoMonitor(Matrix4f m, MultiBufferSource buffers, Font font, float ancho, float alto) {
        this.m = m;
        this.buffers = buffers;
        this.font = font;
        this.ancho = ancho;
        this.alto = alto;
    }

    /** Rectángulo relleno en el buffer de luz. */
    public void rect(float x0, float y0, float x1, float y1, int argb) {
        // Alpha is taken with an unsigned shift so that colors with alpha 0x80 or above stay
        // positive; 0xFF000000 gives 1.0, which is then multiplied by the global opacity.
        float a = ((argb >>> 24) / 255f) * fuerza;
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // The channels are computed before this return; with fuerza at 0 every rect is skipped,
        // including the empty segments of barra.
        if (a <= 0f) return; // totalmente transparente: no se emiten vértices
        VertexConsumer luz = luz();
        // The four corners go in order x0y0, x0y1, x1y1, x1y0, so the quad closes without
        // crossing; the same order is used by velo and imagen.
        luz.addVertex(m, x0, y0, Z_LUZ).setColor(r, g, b, a);
        luz.addVertex(m, x0, y1, Z_LUZ).setColor(r, g, b, a);
        luz.addVertex(m, x1, y1, Z_LUZ).setColor(r, g, b, a);
        luz.addVertex(m, x1, y0, Z_LUZ).setColor(r, g, b, a);
    }

    /**
     * Anillo (arco) relleno en coordenadas de pantalla: del ángulo {@code desde} al
     * {@code hasta} (grados, 0 = arriba, sentido horario).
     */
    public void anillo(float cx, float cy, float r, float grosor, int argb, int segmentos, float desde, float hasta) {
        float a = ((argb >>> 24) / 255f) * fuerza;
        float cr = ((argb >> 16) & 0xFF) / 255f, cg = ((argb >> 8) & 0xFF) / 255f, cb = (argb & 0xFF) / 255f;
        float r0 = r - grosor / 2, r1 = r + grosor / 2;
        VertexConsumer luz = luz();
        // If segmentos is 0 or less, nothing is emitted; unlike rect, a zero alpha still emits
        // vertices.
        for (int i = 0; i < segmentos; i++) {
            // The angle is interpolated linearly; with desde 0, hasta 90 and 3 segments, the
            // segment edges fall at 0, 30, 60 and 90 degrees.
            float a0 = (desde + (hasta - desde) * i / segmentos) * Mth.DEG_TO_RAD;
            float a1 = (desde + (hasta - desde) * (i + 1) / segmentos) * Mth.DEG_TO_RAD;
            // The cosine is negated because screen y grows downward, so 0 degrees points up and
            // the angle advances clockwise.
            float s0 = Mth.sin(a0), c0 = -Mth.cos(a0);
            float s1 = Mth.sin(a1), c1 = -Mth.cos(a1);
            luz.addVertex(m, cx + s0 * r0, cy + c0 * r0, Z_LUZ).setColor(cr, cg, cb, a);
            luz.addVertex(m, cx + s0 * r1, cy + c0 * r1, Z_LUZ).setColor(cr, cg, cb, a);
            luz.addVertex(m, cx + s1 * r1, cy + c1 * r1, Z_LUZ).setColor(cr, cg, cb, a);
            luz.addVertex(m, cx + s1 * r0, cy + c1 * r0, Z_LUZ).setColor(cr, cg, cb, a);
        }
    }

    /**
     * Disco radial suave: opaco en el centro y transparente en el contorno.
     */
    public void disco(float cx, float cy, float r, int argb) {
        float a = ((argb >>> 24) / 255f) * fuerza;
        float cr = ((argb >> 16) & 0xFF) / 255f, cg = ((argb >> 8) & 0xFF) / 255f, cb = (argb & 0xFF) / 255f;
        final int n = 24;
        VertexConsumer luz = luz();
        for (int i = 0; i < n; i++) {
            // The constant is 2π in float; 24 slices of 15 degrees each.
            float a0 = i * 6.2831855f / n, a1 = (i + 1) * 6.2831855f / n;
            // Each slice is a quad with the center repeated, so it renders as a triangle with the
            // opaque center and a transparent rim.
            luz.addVertex(m, cx, cy, Z_LUZ).setColor(cr, cg, cb, a);
            luz.addVertex(m, cx + Mth.sin(a0) * r, cy - Mth.cos(a0) * r, Z_LUZ).setColor(cr, cg, cb, 0f);
            luz.addVertex(m, cx + Mth.sin(a1) * r, cy - Mth.cos(a1) * r, Z_LUZ).setColor(cr, cg, cb, 0f);
            luz.addVertex(m, cx, cy, Z_LUZ).setColor(cr, cg, cb, a);
        }
    }

    /**
     * Velo detrás del texto, con el tipo de render según haya o no un paquete de shaders activo:
     * sólido opaco si el velo es casi opaco, {@code textBackground} si no, y el tipo propio sin
     * paquete.
     */
    public void velo(float x0, float y0, float x1, float y1, int argb) {
        float a = ((argb >>> 24) / 255f) * fuerza;
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // With a shader pack active and a nearly opaque veil, a solid type is used and the alpha
        // is forced to 255.
        if (CompatShaders.packActivo() && a >= 0.75f) {
            // Velo opaco sobre textura blanca, muestreada en su centro.
            VertexConsumer vertices = buffers.getBuffer(TiposRender.solido(BLANCO));
            // The solid type takes integer color; the float channels are rounded back to 0..255.
            int rr = Math.round(r * 255f), gg = Math.round(g * 255f), bb = Math.round(b * 255f);
            float[][] v = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
            for (float[] q : v) {
                vertices.addVertex(m, q[0], q[1], Z_VELO).setColor(rr, gg, bb, 255)
                        .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(0f, 0f, 1f);
            }
            // Requesting another buffer from buffers can invalidate the cached light consumer, so
            // it is cleared to force a fresh request.
            luz = null; // se pidió otro buffer: la luz siguiente pide el suyo
            return;
        }
        if (CompatShaders.packActivo()) {
            VertexConsumer vertices = buffers.getBuffer(RenderType.textBackground());
            float[][] v = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
            for (float[] q : v) vertices.addVertex(m, q[0], q[1], Z_VELO).setColor(r, g, b, a).setLight(LightTexture.FULL_BRIGHT);
            luz = null;
            return;
        }
        VertexConsumer vertices = TiposRender.velo(buffers);
        vertices.addVertex(m, x0, y0, Z_VELO).setColor(r, g, b, a);
        vertices.addVertex(m, x0, y1, Z_VELO).setColor(r, g, b, a);
        vertices.addVertex(m, x1, y1, Z_VELO).setColor(r, g, b, a);
        vertices.addVertex(m, x1, y0, Z_VELO).setColor(r, g, b, a);
        luz = null; // se pidió otro buffer: la luz siguiente pide el suyo
    }

    /**
     * Every method that calls buffers.getBuffer for another type must set luz to null afterwards.
     */
    private VertexConsumer luz() {
        // Se pide de forma perezosa y se cachea hasta que otro tipo de render pida su buffer.
        if (luz == null) luz = TiposRender.luz(buffers);
        return luz;
    }

    /** Imagen con la textura entera, en coordenadas de píxeles. */
    public void imagen(ResourceLocation textura, float x0, float y0, float x1, float y1) {
        // In hologram mode the alpha comes from the brightness clamped to 0..1; with holograma 0.5
        // and fuerza 1 the result is 128.
        int a = Math.round((holograma >= 0f
                ? 255f * Mth.clamp(holograma, 0f, 1f) : 255f) * fuerza);
        VertexConsumer vertices = buffers.getBuffer(holograma >= 0f
                ? TiposRender.holograma(textura) : RenderType.text(textura));
        // The v coordinate is inverted relative to y: the top edge (y0) samples v=1.
        vertices.addVertex(m, x0, y0, 0f).setColor(255, 255, 255, a).setUv(0, 1).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(m, x0, y1, 0f).setColor(255, 255, 255, a).setUv(0, 0).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(m, x1, y1, 0f).setColor(255, 255, 255, a).setUv(1, 0).setLight(LightTexture.FULL_BRIGHT);
        vertices.addVertex(m, x1, y0, 0f).setColor(255, 255, 255, a).setUv(1, 1).setLight(LightTexture.FULL_BRIGHT);
        luz = null;
    }

    /** Vuelca el texto acumulado. */
    void terminar() {
        // The text is drawn after the lights and veils, after all queued geometry; the list is
        // cleared so a second call draws nothing.
        textos.forEach(Runnable::run);
        textos.clear();
    }

    /** Barra de progreso repartida en segmentos llenos y vacíos. */
    public void barra(float x0, float y0, float x1, float y1, float valor, int argb, int segmentos) {
        // With segmentos 0, paso is infinite and the loop does not run.
        float paso = (x1 - x0) / segmentos;
        // Example: valor 0.46 with 10 segments gives 5 full segments.
        int llenos = Math.round(Mth.clamp(valor, 0f, 1f) * segmentos);
        for (int i = 0; i < segmentos; i++) {
            // Each segment leaves a 0.8 px gap on its right; the empty ones keep the RGB with
            // alpha 0x18.
            rect(x0 + paso * i, y0, x0 + paso * (i + 1) - 0.8f, y1,
                    i < llenos ? argb : (argb & 0x00FFFFFF) | 0x18000000);
        }
    }

    /** Corchetes en las cuatro esquinas de un rectángulo (píxeles). */
    public void esquinas(float x0, float y0, float x1, float y1, float l, int argb) {
        // Stroke thickness of the brackets in pixels; each corner takes two rects, one horizontal
        // and one vertical, each of length l.
        float g = 0.7f;
        rect(x0, y0, x0 + l, y0 + g, argb);
        rect(x0, y0, x0 + g, y0 + l, argb);
        rect(x1 - l, y0, x1, y0 + g, argb);
        rect(x1 - g, y0, x1, y0 + l, argb);
        rect(x0, y1 - g, x0 + l, y1, argb);
        rect(x0, y1 - l, x0 + g, y1, argb);
        rect(x1 - l, y1 - g, x1, y1, argb);
        rect(x1 - g, y1 - l, x1, y1, argb);
    }

    public float anchoTexto(String s, float escala) {
        return font.width(s) * escala;
    }

    /**
     * Escala con la que el texto cabe en {@code hueco}: si lo excede, reduce la escala en vez de
     * recortar, con un hueco mínimo de 0.2 px.
     */
    private float quepa(String s, float escala, float hueco) {
        float w = anchoTexto(s, escala);
        // Text of zero width, or width that fits, keeps its scale; this also avoids dividing by
        // zero.
        if (w <= hueco || w <= 0f) return escala;
        // Example: width 50 in a 25 px gap halves the scale; negative gaps are raised to 0.2 px.
        return escala * Math.max(0.2f, hueco) / w;
    }

    public void texto(String s, float x, float y, float escala, int argb) {
        // The gap runs from x to the right edge minus the margin; a negative x counts as 0.
        escala = quepa(s, escala, ancho - Math.max(0f, x) - MARGEN_TEXTO);
        Matrix4f t = new Matrix4f(m).translate(x, y, 0f).scale(escala, escala, 1f);
        // La opacidad global se aplica al canal alfa del color del texto.
        int color = fuerza >= 1f ? argb : (Math.round((argb >>> 24) * fuerza) << 24) | (argb & 0xFFFFFF);
        // Con alfa casi nulo no se encola nada (el Font trataría esos alfas como opacos).
        if ((color >>> 24) < 4) return;
        textos.add(() -> font.drawInBatch(s, 0f, 0f, color, false, t, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT));
    }

    /** Texto centrado en {@code cx}, reducido si no cabe en el hueco disponible. */
    public void textoCentro(String s, float cx, float y, float escala, int argb) {
        // The gap is twice the distance to the nearer edge, so the centered text fits on both
        // sides.
        escala = quepa(s, escala, 2f * Math.min(cx, ancho - cx) - 2 * MARGEN_TEXTO);
        texto(s, cx - anchoTexto(s, escala) / 2f, y, escala, argb);
    }

    /** Texto alineado a la derecha terminando en {@code x1}, ajustado al hueco. */
    public void textoDerecha(String s, float x1, float y, float escala, int argb) {
        // The available gap runs from the left edge up to x1, minus the margin.
        escala = quepa(s, escala, x1 - MARGEN_TEXTO);
        texto(s, x1 - anchoTexto(s, escala), y, escala, argb);
    }

    /** Recorta con elipsis lo que cabe en {@code ancho} píxeles. */
    public String ajustar(String s, float ancho, float escala) {
        if (anchoTexto(s, escala) <= ancho) return s;
        // The width passed to plainSubstrByWidth is in unscaled font units, so the remaining width
        // is divided by the scale and the ellipsis is reserved first.
        return font.plainSubstrByWidth(s, (int) ((ancho - anchoTexto("…", escala)) / escala)) + "…";
    }
}
