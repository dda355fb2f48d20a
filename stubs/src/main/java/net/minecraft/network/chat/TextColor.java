// Stand-in for Minecraft's TextColor (the game cannot be had here): an RGB text colour, named for the 16 legacy ones.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /** "#RRGGBB" or a legacy colour name; null if neither. */
    @Nullable
    public static TextColor parseColor(String text) {
        if (text.startsWith("#")) return fromRgb(Integer.parseInt(text.substring(1), 16));
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null ? fromLegacyFormat(f) : null;
    }

    public int getValue() { return value; }

    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(t.name, name); }

    @Override
    public int hashCode() { return value * 31 + (name == null ? 0 : name.hashCode()); }

    @Override
    public String toString() { return serialize(); }
}
