// Stand-in for JEI's IRecipeCategoryRegistration (JEI cannot be had here): keeps the categories by recipe type.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class IRecipeCategoryRegistration {
    private final IJeiHelpers helpers;
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();

    public IRecipeCategoryRegistration(IJeiHelpers helpers) {
        this.helpers = helpers;
    }

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> c : recipeCategories) {
            if (categories.putIfAbsent(c.getRecipeType(), c) != null) {
                throw new IllegalArgumentException("Duplicate recipe category: " + c.getRecipeType());
            }
        }
    }
}
