// Stand-in for Minecraft's GuiGraphics (the game cannot be had here): draws its fills, gradients, lines,
// text, item boxes and texture rectangles (textures are not loaded: a tinted box stands for each) into a
// headless Java2D image, through the pose() transform and the scissor stack; the image can be saved as PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Keeps one Java2D image and Graphics2D for its whole life. For each direct draw call it resets
 * the transform to the density scale, clips to the top scissor rectangle, applies the pose's 2D
 * part and paints at once. The RenderSystem shader colour multiplies every colour as awt converts
 * it. Geometry that callers write to bufferSource() is held by Trazo collectors and painted when a
 * polygon is complete or a batch ends.
 */
public class GuiGraphics {
    private static final java.awt.Font LETRA = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final java.awt.Font LETRA_NEGRITA = LETRA.deriveFont(java.awt.Font.BOLD);

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final Lienzo lienzo;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final BufferedImage image;
    private final int width, height;
    /** GUI pixels to image pixels. */
    private final AffineTransform base;
    private final Graphics2D g2;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this(minecraft, bufferSource, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** A canvas of the given size in GUI pixels (a test or the host may pick it). */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource, int width, int height) {
        this(minecraft, bufferSource, width, height, 1);
    }

    /** A canvas of the given GUI size whose image has {@code density} image pixels per GUI pixel (sharper text). */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource, int width, int height, int density) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
        this.lienzo = new Lienzo(bufferSource);
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.base = AffineTransform.getScaleInstance(density, density);
        this.image = new BufferedImage(this.width * density, this.height * density, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    private final List<String> textos = new ArrayList<>();

    /** The image drawn so far. */
    public BufferedImage imagen() { return image; }

    /** Every text drawn so far, one entry per draw call, in order (shadows not repeated). */
    public List<String> textos() { return textos; }

    public void guardarPng(Path file) throws IOException { ImageIO.write(image, "png", file.toFile()); }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    /** Plain-colour (POSITION_COLOR) quads and triangles written here are painted into the image too. */
    public MultiBufferSource.BufferSource bufferSource() { return lienzo; }

    public void flush() { lienzo.endBatch(); }

    public void drawManaged(Runnable drawer) {
        drawer.run();
        flush();
    }

    /** The shader colour (RenderSystem's) tints everything drawn after it. */
    public void setColor(float r, float g, float b, float a) {
        flush();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(r, g, b, a);
    }

    // ---- the Java2D side ----

    private AffineTransform transform() {
        Matrix4f m = pose.last().pose();
        // Keeps only the x/y part of the pose matrix, so z translations have no effect here and a
        // later draw always covers an earlier one. Minecraft keeps the full matrix and depth-tests
        // GUI draws, so content pushed to z 400, as tooltip does, stays above later draws at lower
        // z.
        return new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
    }

    private Graphics2D prepare() {
        g2.setTransform(base);
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
        g2.transform(transform());
        g2.setComposite(AlphaComposite.SrcOver);
        return g2;
    }

    private Color awt(int argb) {
        float[] color = com.mojang.blaze3d.systems.RenderSystem.getShaderColor();
        int a = Math.round((argb >>> 24) * color[3]);
        int r = Math.round((argb >> 16 & 255) * color[0]);
        int g = Math.round((argb >> 8 & 255) * color[1]);
        int b = Math.round((argb & 255) * color[2]);
        return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /** Paints a polygon already in GUI pixels (the pose was applied to its vertices) with its vertices' mean colour. */
    private void poligono(float[] xs, float[] ys, int[] argb, int n) {
        g2.setTransform(base);
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
        g2.setComposite(AlphaComposite.SrcOver);
        long a = 0, r = 0, gg = 0, b = 0;
        java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
        for (int i = 0; i < n; i++) {
            a += argb[i] >>> 24;
            r += argb[i] >> 16 & 255;
            gg += argb[i] >> 8 & 255;
            b += argb[i] & 255;
            if (i == 0) path.moveTo(xs[i], ys[i]);
            else path.lineTo(xs[i], ys[i]);
        }
        path.closePath();
        // Paints one flat colour, the mean of the vertices: two red 0xFFFF0000 and two blue
        // 0xFF0000FF vertices give 0xFF7F007F everywhere. Minecraft blends the vertex colours
        // across the face instead.
        g2.setColor(awt((int) (a / n) << 24 | (int) (r / n) << 16 | (int) (gg / n) << 8 | (int) (b / n)));
        g2.fill(path);
    }

    /** The buffer source handed to callers: plain-colour geometry goes to the image, the rest to the real source. */
    private final class Lienzo extends MultiBufferSource.BufferSource {
        private final MultiBufferSource.BufferSource real;
        private final java.util.Map<RenderType, Trazo> trazos = new java.util.HashMap<>();

        Lienzo(MultiBufferSource.BufferSource real) {
            super(new com.mojang.blaze3d.vertex.ByteBufferBuilder(256), new java.util.LinkedHashMap<>());
            this.real = real;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(RenderType type) {
            boolean plano = type.format() == com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR
                    && (type.mode() == com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS
                    || type.mode() == com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES);
            if (!plano) return real.getBuffer(type);
            return trazos.computeIfAbsent(type, t -> new Trazo(t.mode() == com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS ? 4 : 3));
        }

        @Override
        public void endBatch() {
            for (Trazo t : trazos.values()) t.cerrar();
            real.endBatch();
        }

        @Override
        public void endBatch(RenderType type) {
            Trazo t = trazos.get(type);
            if (t != null) t.cerrar();
            else real.endBatch(type);
        }

        @Override
        public void endLastBatch() {
            for (Trazo t : trazos.values()) t.cerrar();
            real.endLastBatch();
        }
    }

    /** Collects vertices and paints each full polygon. */
    private final class Trazo implements com.mojang.blaze3d.vertex.VertexConsumer {
        private final int lados;
        private final float[] xs = new float[4];
        private final float[] ys = new float[4];
        private final int[] colores = new int[4];
        private int n;

        Trazo(int lados) { this.lados = lados; }

        void cerrar() {
            if (n == lados) poligono(xs, ys, colores, n);
            n = 0;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            if (n == lados) cerrar();
            xs[n] = x;
            ys[n] = y;
            colores[n] = 0xFFFFFFFF;
            n++;
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int red, int green, int blue, int alpha) {
            if (n > 0) colores[n - 1] = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
            if (n == lados) cerrar();
            return this;
        }

        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) { return this; }

        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) { return this; }

        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) { return this; }

        @Override public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    // ---- fills and lines ----

    public void fill(int x1, int y1, int x2, int y2, int color) { fill(x1, y1, x2, y2, 0, color); }

    public void fill(int x1, int y1, int x2, int y2, int z, int color) { fill(RenderType.gui(), x1, y1, x2, y2, z, color); }

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int color) { fill(type, x1, y1, x2, y2, 0, color); }

    /**
     * Ignores type and z: the rectangle is painted at once with source-over blending, while
     * Minecraft draws it with the given render type at depth z.
     */
    public void fill(RenderType type, int x1, int y1, int x2, int y2, int z, int color) {
        int ax = Math.min(x1, x2), bx = Math.max(x1, x2), ay = Math.min(y1, y2), by = Math.max(y1, y2);
        Graphics2D g = prepare();
        g.setColor(awt(color));
        g.fill(new Rectangle2D.Float(ax, ay, bx - ax, by - ay));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fillGradient(x1, y1, x2, y2, 0, colorFrom, colorTo);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        fillGradient(RenderType.gui(), x1, y1, x2, y2, colorFrom, colorTo, z);
    }

    public void fillGradient(RenderType type, int x1, int y1, int x2, int y2, int colorFrom, int colorTo, int z) {
        Graphics2D g = prepare();
        g.setPaint(new GradientPaint(0, y1, awt(colorFrom), 0, y2, awt(colorTo)));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void hLine(int minX, int maxX, int y, int color) {
        if (maxX < minX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        fill(minX, y, maxX + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        if (maxY < minY) {
            int t = minY;
            minY = maxY;
            maxY = t;
        }
        fill(x, minY + 1, x + 1, maxY, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- scissor ----

    /** In GUI pixels, not through pose() (as the game does). */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle r = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        return scissors.isEmpty() || scissors.peek().contains(x, y);
    }

    // ---- text ----

    public int drawString(Font font, @Nullable String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, @Nullable String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getVisualOrderText(), (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        int c = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (dropShadow) texto(text, x + 1, y + 1, (c & 0xFF000000) | (c & 0xFCFCFC) >> 2, true);
        texto(text, x, y, c, false);
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        textos.add(sb.toString());
        return (int) (x + font.width(text)) + (dropShadow ? 1 : 0);
    }

    private void texto(FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        Graphics2D g = prepare();
        float[] cx = {x};
        text.accept((index, style, cp) -> {
            int c = color;
            // A shadow keeps the base shadow colour even over a styled span, while Minecraft
            // darkens the span's own colour to a quarter for its shadow.
            if (!shadow && style.getColor() != null) c = (color & 0xFF000000) | style.getColor().getValue();
            g.setColor(awt(c));
            g.setFont(style.isBold() ? LETRA_NEGRITA : LETRA);
            if (!Character.isWhitespace(cp)) g.drawString(new String(Character.toChars(cp)), cx[0], y + 7.0F);
            cx[0] += Font.anchoGlifo(cp, style);
            return true;
        });
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // ---- textures (not loaded: a tinted box stands for each rectangle) ----

    private void rectTextura(@Nullable ResourceLocation texture, float x, float y, float w, float h) {
        Graphics2D g = prepare();
        int tono = texture == null ? 0x808080 : texture.hashCode() & 0xFFFFFF;
        g.setColor(awt(0x60000000 | tono));
        g.fill(new Rectangle2D.Float(x, y, w, h));
        g.setColor(awt(0xA0000000 | tono));
        g.setStroke(new BasicStroke(1.0F));
        g.draw(new Rectangle2D.Float(x, y, Math.max(0, w - 1), Math.max(0, h - 1)));
    }

    public void blit(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        rectTextura(atlas, x, y, uWidth, vHeight);
    }

    public void blit(ResourceLocation atlas, int x, int y, int blitOffset, float uOffset, float vOffset, int uWidth,
                     int vHeight, int textureWidth, int textureHeight) {
        rectTextura(atlas, x, y, uWidth, vHeight);
    }

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        rectTextura(atlas, x, y, width, height);
    }

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        rectTextura(atlas, x, y, width, height);
    }

    public void blit(ResourceLocation atlas, int x1, int x2, int y1, int y2, int blitOffset, int uWidth, int vHeight,
                     float uOffset, float vOffset, int textureWidth, int textureHeight) {
        rectTextura(atlas, x1, y1, x2 - x1, y2 - y1);
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        rectTextura(sprite.atlasLocation(), x, y, width, height);
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite,
                     float red, float green, float blue, float alpha) {
        float[] antes = com.mojang.blaze3d.systems.RenderSystem.getShaderColor().clone();
        setColor(red, green, blue, alpha);
        rectTextura(sprite.atlasLocation(), x, y, width, height);
        setColor(antes[0], antes[1], antes[2], antes[3]);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) { rectTextura(sprite, x, y, width, height); }

    public void blitSprite(ResourceLocation sprite, int x, int y, int blitOffset, int width, int height) {
        rectTextura(sprite, x, y, width, height);
    }

    // ---- items (a box with the item's initial) ----

    public void renderItem(ItemStack stack, int x, int y) { item(stack, x, y); }

    public void renderItem(ItemStack stack, int x, int y, int seed) { item(stack, x, y); }

    public void renderItem(ItemStack stack, int x, int y, int seed, int guiOffset) { item(stack, x, y); }

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) { item(stack, x, y); }

    public void renderFakeItem(ItemStack stack, int x, int y) { item(stack, x, y); }

    public void renderFakeItem(ItemStack stack, int x, int y, int seed) { item(stack, x, y); }

    private void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Graphics2D g = prepare();
        int tono = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode() & 0x7F7F7F;
        g.setColor(awt(0xC0000000 | tono));
        g.fill(new Rectangle2D.Float(x + 1, y + 1, 14, 14));
        String n = stack.getHoverName().getString();
        if (!n.isEmpty()) texto(FormattedCharSequence.forward(n.substring(0, 1), Style.EMPTY), x + 5, y + 4, 0xFFFFFFFF, false);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { renderItemDecorations(font, stack, x, y, null); }

    /**
     * Draws only the count or the given text, while Minecraft also draws the durability bar and
     * the cooldown overlay.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        if (stack.isEmpty()) return;
        if (stack.getCount() != 1 || text != null) {
            String s = text == null ? String.valueOf(stack.getCount()) : text;
            pose.pushPose();
            pose.translate(0.0F, 0.0F, 200.0F);
            drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFF, true);
            pose.popPose();
        }
    }

    // ---- tooltips (a dark box with the lines) ----

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        // Shows only the hover name, while Minecraft shows the item's full tooltip lines and its
        // tooltip image.
        renderComponentTooltip(font, List.of(stack.getHoverName()), x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) { renderComponentTooltip(font, List.of(text), x, y); }

    /**
     * Ignores the tooltip image, which Minecraft draws as an extra part of the tooltip.
     */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tooltip(font, new ArrayList<>(lines), x, y);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        List<FormattedCharSequence> l = new ArrayList<>();
        for (Component c : lines) l.add(c.getVisualOrderText());
        tooltip(font, l, x, y);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y, ItemStack stack) {
        List<FormattedCharSequence> l = new ArrayList<>();
        for (FormattedText t : lines) l.add(FormattedCharSequence.forward(t.getString(), Style.EMPTY));
        tooltip(font, l, x, y);
    }

    private void tooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int tx = x + 12, ty = y - 12;
        if (tx + w > guiWidth()) tx = Math.max(4, x - 16 - w);
        if (ty + h + 3 > guiHeight()) ty = guiHeight() - h - 3;
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 400.0F);
        // A flat fill and a one-colour outline, while Minecraft draws the tooltip border as a
        // vertical gradient that darkens toward the bottom.
        fill(tx - 3, ty - 4, tx + w + 3, ty + h + 4, 0xF0100010);
        renderOutline(tx - 3, ty - 3, w + 6, h + 6, 0x505000FF);
        int ly = ty;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), tx, ly, -1, true);
            ly += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }
}
