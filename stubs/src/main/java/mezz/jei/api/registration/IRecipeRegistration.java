// Stand-in for JEI's IRecipeRegistration (JEI cannot be had here): keeps recipes by type and the ingredient info pages.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.network.chat.Component;

public class IRecipeRegistration {
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<Info> info = new ArrayList<>();

    /** One info page: the ingredients it is shown for and its text. */
    public record Info(IIngredientType<?> type, List<?> ingredients, List<Component> lines) {}

    public <T> void addRecipes(RecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    public <T> void addIngredientInfo(List<T> ingredients, IIngredientType<T> type, Component... descriptionComponents) {
        info.add(new Info(type, List.copyOf(ingredients), List.of(descriptionComponents)));
    }

    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... descriptionComponents) {
        addIngredientInfo(List.of(ingredient), type, descriptionComponents);
    }
}
