// Stand-in for Minecraft's Component (the game cannot be had here): contents, style and siblings; getString() resolves translations through TranslatableContents' language table.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Builds text components from contents, style and siblings and flattens them depth first into a
 * string or into styled parts.
 */
public interface Component extends Message, FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text and its siblings', in order. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        appendTo(out);
        return out.toString();
    }

    private void appendTo(StringBuilder out) {
        getContents().appendText(out);
        for (Component c : getSiblings()) c.appendTo(out);
    }

    /** The text laid out left to right, each part with its style over its parents' (translation args flattened). */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collectParts(Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    /**
     * One part per component, so translation arguments lose their own styles and nothing is
     * reordered, unlike Minecraft, which keeps argument styles and reorders bidirectional text.
     */
    private void collectParts(Style parent, List<FormattedCharSequence> parts) {
        Style style = getStyle().applyTo(parent);
        StringBuilder own = new StringBuilder();
        getContents().appendText(own);
        parts.add(FormattedCharSequence.forward(own.toString(), style));
        for (Component c : getSiblings()) c.collectParts(style, parts);
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static Component nullToEmpty(@org.jetbrains.annotations.Nullable String text) {
        return text != null ? literal(text) : empty();
    }
}
