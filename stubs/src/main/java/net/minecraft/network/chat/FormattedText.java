// Stand-in for Minecraft's FormattedText (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
