// Stand-in for REI's DrawableConsumer (REI cannot be had here): a free drawing at screen coordinates.
package me.shedaniel.rei.api.client.gui;

import net.minecraft.client.gui.GuiGraphics;

public interface DrawableConsumer {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);
}
