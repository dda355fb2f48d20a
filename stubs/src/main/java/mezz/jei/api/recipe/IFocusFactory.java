// Stand-in for JEI's IFocusFactory (JEI cannot be had here): makes focuses.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

public class IFocusFactory {
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new IFocus<>(role, new ITypedIngredient<>(type, ingredient));
    }
}
