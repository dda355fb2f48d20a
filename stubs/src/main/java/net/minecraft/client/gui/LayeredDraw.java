// Stand-in for Minecraft's LayeredDraw (the game cannot be had here): only the Layer that CelesTech's GUI layers implement.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    /** One HUD layer, drawn each frame over the ones before it. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
