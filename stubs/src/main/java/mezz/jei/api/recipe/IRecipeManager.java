// Stand-in for JEI's IRecipeManager (JEI cannot be had here): looks up the registered categories.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;

public class IRecipeManager {
    private final IRecipeCategoryRegistration categories;

    public IRecipeManager(IRecipeCategoryRegistration categories) {
        this.categories = categories;
    }

    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new IRecipeCategoriesLookup(null);
    }

    public class IRecipeCategoriesLookup {
        private final Collection<RecipeType<?>> types;

        IRecipeCategoriesLookup(Collection<RecipeType<?>> types) {
            this.types = types;
        }

        public IRecipeCategoriesLookup limitTypes(Collection<RecipeType<?>> recipeTypes) {
            return new IRecipeCategoriesLookup(List.copyOf(recipeTypes));
        }

        public Stream<IRecipeCategory<?>> get() {
            return categories.categories.values().stream()
                    .filter(c -> types == null || types.contains(c.getRecipeType()));
        }
    }
}
