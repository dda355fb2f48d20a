// Stand-in for JEI's IRecipeLayoutBuilder (JEI cannot be had here): keeps the slots a category lays out for one recipe.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;

public class IRecipeLayoutBuilder implements IRecipeSlotsView {
    private final List<IRecipeSlotBuilder> slots = new ArrayList<>();

    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        IRecipeSlotBuilder s = new IRecipeSlotBuilder(role, x, y);
        slots.add(s);
        return s;
    }

    @Override
    public List<IRecipeSlotBuilder> getSlotViews() {
        return slots;
    }
}
