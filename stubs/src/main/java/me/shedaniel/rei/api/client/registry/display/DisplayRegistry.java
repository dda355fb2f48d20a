// Stand-in for REI's DisplayRegistry (REI cannot be had here): keeps the displays; gives the recipe manager they are read from.
package me.shedaniel.rei.api.client.registry.display;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.world.item.crafting.RecipeManager;

public class DisplayRegistry {
    private final RecipeManager recipeManager;
    public final List<Display> displays = new ArrayList<>();

    public DisplayRegistry(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public void add(Display display) {
        displays.add(display);
    }

    public List<Display> get(CategoryIdentifier<?> category) {
        return displays.stream().filter(d -> d.getCategoryIdentifier().equals(category)).toList();
    }
}
