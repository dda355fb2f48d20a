// Stand-in for EMI's EmiIngredient (EMI cannot be had here): one or more stacks that fit a slot.
package dev.emi.emi.api.stack;

import dev.emi.emi.api.render.EmiRenderable;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public interface EmiIngredient extends EmiRenderable {
    List<EmiStack> getEmiStacks();

    default boolean isEmpty() {
        return getEmiStacks().stream().allMatch(EmiStack::isEmpty);
    }

    /** The alternatives as one ingredient (a single one stays itself, none is EMPTY). */
    static EmiIngredient of(List<? extends EmiIngredient> list) {
        if (list.isEmpty()) return EmiStack.EMPTY;
        if (list.size() == 1) return list.get(0);
        List<EmiStack> stacks = new ArrayList<>();
        list.forEach(i -> stacks.addAll(i.getEmiStacks()));
        List<EmiStack> fijas = List.copyOf(stacks);
        return new EmiIngredient() {
            @Override public List<EmiStack> getEmiStacks() { return fijas; }
            // Always draws the first alternative here; EMI cycles through them.
            @Override public void render(GuiGraphics draw, int x, int y, float delta) { fijas.get(0).render(draw, x, y, delta); }
        };
    }
}
