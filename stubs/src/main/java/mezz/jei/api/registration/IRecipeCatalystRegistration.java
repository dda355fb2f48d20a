// Stand-in for JEI's IRecipeCatalystRegistration (JEI cannot be had here): keeps the catalysts of each recipe type.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class IRecipeCatalystRegistration {
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();

    public void addRecipeCatalysts(RecipeType<?> recipeType, ItemLike... ingredients) {
        List<ItemStack> l = catalysts.computeIfAbsent(recipeType, t -> new ArrayList<>());
        for (ItemLike i : ingredients) l.add(new ItemStack(i));
    }
}
