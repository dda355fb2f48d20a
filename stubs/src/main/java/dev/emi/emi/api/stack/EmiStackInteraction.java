// Stand-in for EMI's EmiStackInteraction (EMI cannot be had here): a stack under the mouse, its recipe context and whether it is clickable.
package dev.emi.emi.api.stack;

import dev.emi.emi.api.recipe.EmiRecipe;
import org.jetbrains.annotations.Nullable;

public class EmiStackInteraction {
    public static final EmiStackInteraction EMPTY = new EmiStackInteraction(EmiStack.EMPTY);

    private final EmiIngredient stack;
    @Nullable
    private final EmiRecipe recipe;
    private final boolean clickable;

    public EmiStackInteraction(EmiIngredient stack) {
        this(stack, null, true);
    }

    public EmiStackInteraction(EmiIngredient stack, @Nullable EmiRecipe recipe, boolean clickable) {
        this.stack = stack;
        this.recipe = recipe;
        this.clickable = clickable;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    @Nullable
    public EmiRecipe getRecipeContext() {
        return recipe;
    }

    public boolean isClickable() {
        return clickable;
    }
}
