// Stand-in for EMI's EmiRegistry (EMI cannot be had here): keeps categories, workstations, recipes, comparisons, hidden stacks and screen hooks.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.Comparison;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.crafting.RecipeManager;
import org.jetbrains.annotations.Nullable;

/**
 * A plain class that only records calls in its lists and maps, unlike EMI, where EmiRegistry is an
 * interface that EMI implements to feed its own index and recipe screens.
 */
public class EmiRegistry {
    @Nullable
    private final RecipeManager recipeManager;
    public final List<EmiRecipeCategory> categories = new ArrayList<>();
    public final Map<EmiRecipeCategory, List<EmiIngredient>> workstations = new LinkedHashMap<>();
    public final List<EmiRecipe> recipes = new ArrayList<>();
    public final Map<Object, Comparison> comparisons = new LinkedHashMap<>();
    /** The stack index: what EMI lists; removals take stacks out now and keep later ones out. */
    public final List<EmiStack> stacks = new ArrayList<>();
    public final List<Predicate<EmiStack>> removals = new ArrayList<>();
    public final List<EmiScreenBoundsProvider<Screen>> boundsProviders = new ArrayList<>();
    public final Map<Class<?>, EmiStackProvider<?>> stackProviders = new LinkedHashMap<>();

    public EmiRegistry(@Nullable RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    @Nullable
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public void addCategory(EmiRecipeCategory category) {
        categories.add(category);
    }

    public void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation) {
        workstations.computeIfAbsent(category, c -> new ArrayList<>()).add(workstation);
    }

    public void addRecipe(EmiRecipe recipe) {
        recipes.add(recipe);
    }

    public void setDefaultComparison(Object key, Comparison comparison) {
        comparisons.put(key, comparison);
    }

    public void addEmiStack(EmiStack stack) {
        if (removals.stream().noneMatch(p -> p.test(stack))) stacks.add(stack);
    }

    public void removeEmiStacks(Predicate<EmiStack> predicate) {
        removals.add(predicate);
        stacks.removeIf(predicate);
    }

    public void addGenericScreenBoundsProvider(EmiScreenBoundsProvider<Screen> provider) {
        boundsProviders.add(provider);
    }

    public <T extends Screen> void addStackProvider(Class<T> clazz, EmiStackProvider<T> provider) {
        stackProviders.put(clazz, provider);
    }

    /** The bounds the providers give for a screen (empty ones left out). */
    public List<Bounds> limites(Screen screen) {
        return boundsProviders.stream().map(p -> p.getBounds(screen)).filter(b -> !b.empty()).toList();
    }

    /** The stack the screen's provider has at a point (EMPTY if none). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public EmiStackInteraction pilaEn(Screen screen, int x, int y) {
        EmiStackProvider p = stackProviders.get(screen.getClass());
        return p == null ? EmiStackInteraction.EMPTY : p.getStackAt(screen, x, y);
    }
}
