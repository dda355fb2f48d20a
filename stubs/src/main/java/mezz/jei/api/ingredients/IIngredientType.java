// Stand-in for JEI's IIngredientType (JEI cannot be had here): a kind of ingredient, told apart by its class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    /** The value as this type, or null if it is of another kind. */
    default T castIngredient(Object ingredient) {
        return getIngredientClass().isInstance(ingredient) ? (T) ingredient : null;
    }
}
