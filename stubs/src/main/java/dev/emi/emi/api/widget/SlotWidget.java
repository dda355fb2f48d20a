// Stand-in for EMI's SlotWidget (EMI cannot be had here): a slot showing an ingredient, with its flags and extra tooltip.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

public class SlotWidget extends Widget {
    protected final EmiIngredient stack;
    protected final int x, y;
    protected boolean drawBack = true, catalyst;
    protected EmiRecipe recipe;
    protected final List<Component> tooltip = new ArrayList<>();

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public EmiIngredient getStack() { return stack; }

    public EmiRecipe getRecipe() { return recipe; }

    public boolean isCatalyst() { return catalyst; }

    public SlotWidget drawBack(boolean drawBack) { this.drawBack = drawBack; return this; }

    public SlotWidget catalyst(boolean catalyst) { this.catalyst = catalyst; return this; }

    public SlotWidget recipeContext(EmiRecipe recipe) { this.recipe = recipe; return this; }

    public SlotWidget appendTooltip(Component text) { tooltip.add(text); return this; }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, 18, 18);
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        Bounds b = getBounds();
        if (drawBack) draw.fill(b.x(), b.y(), b.x() + b.width(), b.y() + b.height(), 0xFF8B8B8B);
        drawStack(draw, mouseX, mouseY, delta);
    }

    public void drawStack(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        Bounds b = getBounds();
        stack.render(draw, b.x() + (b.width() - 16) / 2, b.y() + (b.height() - 16) / 2, delta);
    }

    @Override
    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        // Only the lines added through appendTooltip come back in this stub, while EMI's
        // SlotWidget also shows the stack's own tooltip ahead of them.
        return tooltip.stream().map(c -> ClientTooltipComponent.create(c.getVisualOrderText())).toList();
    }
}
