// Stand-in for JEI's IRecipesGui (JEI cannot be had here): keeps the last request to show recipes, for a host to read.
package mezz.jei.api.runtime;

import java.util.List;
import java.util.Optional;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class IRecipesGui {
    /** What was last asked to be shown: a focus, a list of types, or a category with recipes. */
    public Object ultimo;
    /** The ingredient under the mouse in the recipe screen (set by a host). */
    public Object bajoRaton;

    /** A category opened on some of its recipes. */
    public record Recetas(IRecipeCategory<?> categoria, List<?> recetas, List<IFocus<?>> focos) {}

    /**
     * Only recorded; JEI opens the recipes screen instead.
     */
    public void show(IFocus<?> focus) {
        ultimo = focus;
    }

    public void showTypes(List<RecipeType<?>> recipeTypes) {
        ultimo = List.copyOf(recipeTypes);
    }

    public <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> recipes, List<IFocus<?>> focuses) {
        ultimo = new Recetas(recipeCategory, recipes, focuses);
    }

    public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> ingredientType) {
        return bajoRaton == null ? Optional.empty() : Optional.ofNullable(ingredientType.castIngredient(bajoRaton));
    }
}
