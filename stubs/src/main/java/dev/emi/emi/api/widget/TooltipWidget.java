// Stand-in for EMI's TooltipWidget (EMI cannot be had here): a tooltip area whose lines depend on the mouse.
package dev.emi.emi.api.widget;

import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class TooltipWidget extends Widget {
    private final BiFunction<Integer, Integer, List<ClientTooltipComponent>> tooltip;
    private final Bounds bounds;

    public TooltipWidget(BiFunction<Integer, Integer, List<ClientTooltipComponent>> tooltip, int x, int y, int width, int height) {
        this.tooltip = tooltip;
        this.bounds = new Bounds(x, y, width, height);
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {}

    @Override
    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        return tooltip.apply(mouseX, mouseY);
    }
}
