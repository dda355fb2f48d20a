// Stand-in for EMI's EmiInfoRecipe (EMI cannot be had here): an info page: stacks and lines of text.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class EmiInfoRecipe implements EmiRecipe {
    /** EMI's own info category. */
    public static final EmiRecipeCategory INFO =
            new EmiRecipeCategory(ResourceLocation.fromNamespaceAndPath("emi", "info"), EmiStack.EMPTY);

    private final List<EmiIngredient> stacks;
    private final List<Component> text;
    private final ResourceLocation id;

    public EmiInfoRecipe(List<EmiIngredient> stacks, List<Component> text, @Nullable ResourceLocation id) {
        this.stacks = stacks;
        this.text = text;
        this.id = id;
    }

    public List<Component> getText() { return text; }

    @Override public EmiRecipeCategory getCategory() { return INFO; }

    @Override public ResourceLocation getId() { return id; }

    @Override public List<EmiIngredient> getInputs() { return stacks; }

    @Override public List<EmiStack> getOutputs() { return stacks.stream().flatMap(s -> s.getEmiStacks().stream()).toList(); }

    @Override public int getDisplayWidth() { return 144; }

    /**
     * Ten pixels per text component with no wrapping in this stub, whereas EMI's info recipe wraps
     * its text to the page width.
     */
    @Override public int getDisplayHeight() { return 20 + 10 * text.size(); }

    @Override public boolean supportsRecipeTree() { return false; }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        for (int i = 0; i < stacks.size(); i++) widgets.addSlot(stacks.get(i), i % 8 * 18, i / 8 * 18);
        int y0 = ((stacks.size() + 7) / 8) * 18 + 2;
        widgets.addDrawable(0, y0, 144, 10 * text.size(), (g, mx, my, d) -> {
            for (int i = 0; i < text.size(); i++) g.drawString(Minecraft.getInstance().font, text.get(i), 0, i * 10, 0xFF404040, false);
        });
    }
}
