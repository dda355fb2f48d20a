// Stand-in for Minecraft's NarratableEntry (the game cannot be had here): something that narrates itself.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default NarrationPriority narrationPriority() { return NarrationPriority.NONE; }

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority { NONE, HOVERED, FOCUSED }
}
