// Stand-in for JEI's ITypedIngredient (JEI cannot be had here): an ingredient with its type.
package mezz.jei.api.ingredients;

public record ITypedIngredient<T>(IIngredientType<T> getType, T getIngredient) {}
