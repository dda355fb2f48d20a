// Stand-in for EMI's WidgetHolder (EMI cannot be had here): keeps the widgets a recipe adds, draws them and gathers their tooltips.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public class WidgetHolder {
    private final int width, height;
    public final List<Widget> widgets = new ArrayList<>();

    public WidgetHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public <T extends Widget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    public SlotWidget addSlot(EmiIngredient stack, int x, int y) {
        return add(new SlotWidget(stack, x, y));
    }

    public SlotWidget addTank(EmiIngredient stack, int x, int y, int width, int height, long capacity) {
        return add(new TankWidget(stack, x, y, width, height, capacity));
    }

    public DrawableWidget addDrawable(int x, int y, int width, int height, DrawableWidget.DrawableWidgetConsumer consumer) {
        return add(new DrawableWidget(x, y, width, height, consumer));
    }

    public TooltipWidget addTooltip(BiFunction<Integer, Integer, List<ClientTooltipComponent>> tooltip,
            int x, int y, int width, int height) {
        return add(new TooltipWidget(tooltip, x, y, width, height));
    }

    /** Draws every widget in the order added. */
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        widgets.forEach(w -> w.render(draw, mouseX, mouseY, delta));
    }

    /** The tooltip lines of the widgets under the mouse. */
    public List<ClientTooltipComponent> tooltip(int mouseX, int mouseY) {
        List<ClientTooltipComponent> l = new ArrayList<>();
        for (Widget w : widgets) if (w.getBounds().contains(mouseX, mouseY)) l.addAll(w.getTooltip(mouseX, mouseY));
        return l;
    }
}
