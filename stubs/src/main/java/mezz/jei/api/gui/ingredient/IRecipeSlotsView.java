// Stand-in for JEI's IRecipeSlotsView (JEI cannot be had here): the slots of a laid-out recipe.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotsView {
    List<? extends IRecipeSlotView> getSlotViews();
}
