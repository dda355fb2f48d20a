// Stand-in for EMI's EmiRenderable (EMI cannot be had here): something drawn at x, y.
package dev.emi.emi.api.render;

import net.minecraft.client.gui.GuiGraphics;

public interface EmiRenderable {
    void render(GuiGraphics draw, int x, int y, float delta);
}
