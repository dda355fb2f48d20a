// Stand-in for JEI's IFocus (JEI cannot be had here): an ingredient looked up as an input or an output.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public record IFocus<V>(RecipeIngredientRole getRole, ITypedIngredient<V> getTypedValue) {}
