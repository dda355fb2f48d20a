// Stand-in for EMI's Widget (EMI cannot be had here): a drawn part of a recipe with bounds and a tooltip.
package dev.emi.emi.api.widget;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public abstract class Widget {
    public abstract Bounds getBounds();

    public abstract void render(GuiGraphics draw, int mouseX, int mouseY, float delta);

    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        return List.of();
    }
}
