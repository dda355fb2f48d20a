// Stand-in for Minecraft's StringSplitter (the game cannot be had here): measures and wraps text with a
// width per code point.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text by summing a width per code point, and wraps it at spaces or, failing that,
 * mid-word.
 */
public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) { this.widthProvider = widthProvider; }

    public float stringWidth(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            w += widthProvider.getWidth(c, Style.EMPTY);
            i += Character.charCount(c);
        }
        return w;
    }

    public float stringWidth(FormattedText text) { return stringWidth(text.getString()); }

    public float stringWidth(FormattedCharSequence text) {
        float[] w = {0};
        text.accept((index, style, cp) -> {
            w[0] += widthProvider.getWidth(cp, style);
            return true;
        });
        return w[0];
    }

    /**
     * Counts § and the code after it as glyphs, unlike stringWidth here and Minecraft, which both
     * skip formatting codes.
     */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        float w = 0;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            w += widthProvider.getWidth(c, style);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(c);
        }
        return text;
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float w = 0;
        for (int i = text.length(); i > 0; ) {
            int c = text.codePointBefore(i);
            w += widthProvider.getWidth(c, style);
            if (w > maxWidth) return text.substring(i);
            i -= Character.charCount(c);
        }
        return text;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text, maxWidth, style)) out.add(FormattedText.of(line));
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        // Drops the text's styles and wraps the plain string, while Minecraft keeps each piece's
        // style in the lines.
        return splitLines(text.getString(), maxWidth, style);
    }

    /** Breaks at newlines, then at the last space that fits (or mid-word when none does). */
    private List<String> wrap(String text, int maxWidth, Style style) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (stringWidth(rest) > maxWidth) {
                String head = plainHeadByWidth(rest, maxWidth, style);
                int cut = head.lastIndexOf(' ');
                if (cut > 0) {
                    out.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                } else {
                    if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    out.add(head);
                    rest = rest.substring(head.length());
                }
            }
            out.add(rest);
        }
        return out;
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
