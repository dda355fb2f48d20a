// Stand-in for Minecraft's ComponentContents (the game cannot be had here): the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Appends this contents' own text (translations resolved) to the builder. */
    void appendText(StringBuilder out);
}
