// Stand-in for JEI's IJeiRuntime (JEI cannot be had here): the runtime handed to plugins; cargar() runs plugins through JEI's start.
package mezz.jei.api.runtime;

import java.util.List;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

public class IJeiRuntime {
    public final IJeiHelpers helpers = new IJeiHelpers();
    public final ISubtypeRegistration subtipos = new ISubtypeRegistration();
    public final IRecipeCategoryRegistration categorias = new IRecipeCategoryRegistration(helpers);
    public final IRecipeRegistration recetas = new IRecipeRegistration();
    public final IRecipeCatalystRegistration catalizadores = new IRecipeCatalystRegistration();
    public final IGuiHandlerRegistration pantallas = new IGuiHandlerRegistration();
    private final IRecipesGui recipesGui = new IRecipesGui();
    private final IIngredientListOverlay lista = new IIngredientListOverlay();
    private final IBookmarkOverlay marcadores = new IBookmarkOverlay();
    private final IIngredientManager ingredientes = new IIngredientManager();
    private final IRecipeManager gestor = new IRecipeManager(categorias);

    /** Runs the plugins' registrations in JEI's order, then hands them the runtime. */
    public static IJeiRuntime cargar(List<? extends IModPlugin> plugins) {
        IJeiRuntime r = new IJeiRuntime();
        // Only these five registration steps run; JEI also calls other plugin hooks, such as
        // registerIngredients, registerRecipeTransferHandlers and registerAdvanced.
        plugins.forEach(p -> p.registerItemSubtypes(r.subtipos));
        plugins.forEach(p -> p.registerCategories(r.categorias));
        plugins.forEach(p -> p.registerRecipes(r.recetas));
        plugins.forEach(p -> p.registerRecipeCatalysts(r.catalizadores));
        plugins.forEach(p -> p.registerGuiHandlers(r.pantallas));
        // The ingredient list: every registered item, as JEI lists them before handing the runtime over.
        r.ingredientes.addIngredientsAtRuntime(mezz.jei.api.constants.VanillaTypes.ITEM_STACK,
                net.minecraft.core.registries.BuiltInRegistries.ITEM.stream().map(net.minecraft.world.item.ItemStack::new)
                        .filter(s -> !s.isEmpty()).toList());
        // No exception from a plugin is caught here, so one failing plugin stops the whole load,
        // unlike JEI, which logs the error and moves on.
        plugins.forEach(p -> p.onRuntimeAvailable(r));
        return r;
    }

    public IRecipesGui getRecipesGui() { return recipesGui; }

    public IJeiHelpers getJeiHelpers() { return helpers; }

    public IIngredientListOverlay getIngredientListOverlay() { return lista; }

    public IBookmarkOverlay getBookmarkOverlay() { return marcadores; }

    public IIngredientManager getIngredientManager() { return ingredientes; }

    public IRecipeManager getRecipeManager() { return gestor; }
}
