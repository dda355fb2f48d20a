// Stand-in for Minecraft's FormattedCharSequence (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text walked code point by code point (a laid-out line of text). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int codePoint, Style style) { return sink -> sink.accept(0, style, codePoint); }

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                // Lone surrogates pass through unchanged here; Minecraft replaces them with
                // U+FFFD.
                int c = text.codePointAt(i);
                if (!sink.accept(i, style, c)) return false;
                i += Character.charCount(c);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }
}
