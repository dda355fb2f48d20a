// Stand-in for Minecraft's Font (the game cannot be had here): plain metrics (6 px a glyph, 4 a space, 9 a
// line) and drawing with a plain Java2D font into a GuiGraphics image; world text is not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Routes every width and wrap through one StringSplitter fed by anchoGlifo, so Font and its
 * splitter measure text alike.
 */
public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((cp, style) -> anchoGlifo(cp, style));

    /** Advance of one code point, in GUI pixels. */
    public static float anchoGlifo(int codePoint, Style style) {
        if (codePoint == ' ') return 4.0F;
        if (Character.isISOControl(codePoint)) return 0.0F;
        return style.isBold() ? 7.0F : 6.0F;
    }

    public int width(String text) { return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(text)); }

    public int width(FormattedText text) { return (int) Math.ceil(splitter.stringWidth(text)); }

    public int width(FormattedCharSequence text) { return (int) Math.ceil(splitter.stringWidth(text)); }

    public StringSplitter getSplitter() { return splitter; }

    /**
     * Always false here, while Minecraft reports whether the current language is right-to-left.
     */
    public boolean isBidirectional() { return false; }

    public String plainSubstrByWidth(String text, int maxWidth) { return plainSubstrByWidth(text, maxWidth, false); }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(plainSubstrByWidth(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Gives every line the top component's style only, while Minecraft keeps each span's own
        // style.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            out.add(FormattedCharSequence.forward(line.getString(), style));
        }
        return out;
    }

    public int wordWrapHeight(String text, int maxWidth) { return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size(); }

    public int wordWrapHeight(FormattedText text, int maxWidth) { return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size(); }

    /** World/batched text is not drawn here; returns the x after the text as the game does. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + width(text)) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + width(text)) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) (x + width(text)) + (dropShadow ? 1 : 0);
    }

    /**
     * Draws nothing, while Minecraft draws the text with an outline in the outline colour.
     */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f matrix, MultiBufferSource buffers, int packedLight) {
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
