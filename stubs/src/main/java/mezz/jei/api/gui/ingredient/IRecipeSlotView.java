// Stand-in for JEI's IRecipeSlotView (JEI cannot be had here): one slot of a laid-out recipe and what it shows.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import mezz.jei.api.ingredients.IIngredientType;

public interface IRecipeSlotView {
    <T> Optional<T> getDisplayedIngredient(IIngredientType<T> ingredientType);
}
