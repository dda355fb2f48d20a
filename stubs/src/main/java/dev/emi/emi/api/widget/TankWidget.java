// Stand-in for EMI's TankWidget (EMI cannot be had here): a fluid slot of any size, filled by amount against capacity.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import net.minecraft.client.gui.GuiGraphics;

public class TankWidget extends SlotWidget {
    private final int width, height;
    public final long capacity;

    public TankWidget(EmiIngredient stack, int x, int y, int width, int height, long capacity) {
        super(stack, x, y);
        this.width = width;
        this.height = height;
        this.capacity = capacity;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, width, height);
    }

    @Override
    public void drawStack(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        if (stack.isEmpty() || capacity <= 0) return;
        int h = (int) Math.min(height - 2, (height - 2) * stack.getEmiStacks().get(0).getAmount() / capacity);
        // A flat bar here; EMI draws the fluid's texture.
        draw.fill(x + 1, y + height - 1 - h, x + width - 1, y + height - 1, 0xFF3F76E4);
    }
}
