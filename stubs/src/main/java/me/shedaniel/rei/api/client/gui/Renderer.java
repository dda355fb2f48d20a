// Stand-in for REI's Renderer (REI cannot be had here): something drawn into bounds.
package me.shedaniel.rei.api.client.gui;

import me.shedaniel.math.Rectangle;
import net.minecraft.client.gui.GuiGraphics;

public interface Renderer {
    void render(GuiGraphics graphics, Rectangle bounds, int mouseX, int mouseY, float delta);
}
