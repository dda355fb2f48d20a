// Stand-in for REI's Widget (REI cannot be had here): a drawn part of a display.
package me.shedaniel.rei.api.client.gui.widgets;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Widget {
    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float delta);
}
