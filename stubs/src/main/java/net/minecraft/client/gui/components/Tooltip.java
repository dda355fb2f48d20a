// Stand-in for Minecraft's Tooltip (the game cannot be had here): a widget's hover text.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public class Tooltip {
    private final Component message;
    @Nullable
    private final Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) { return new Tooltip(message, message); }

    public static Tooltip create(Component message, @Nullable Component narration) { return new Tooltip(message, narration); }

    public Component mensaje() { return message; }

    /**
     * Splits the message again on every call in this stub, where the game caches the split lines
     * until the language changes.
     */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) { return minecraft.font.split(message, 170); }
}
