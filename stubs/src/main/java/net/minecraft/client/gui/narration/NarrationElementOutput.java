// Stand-in for Minecraft's NarrationElementOutput (the game cannot be had here): where a widget's narration goes.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, String contents) { add(type, Component.literal(contents)); }

    NarrationElementOutput nest();
}
