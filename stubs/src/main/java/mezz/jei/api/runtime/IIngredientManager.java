// Stand-in for JEI's IIngredientManager (JEI cannot be had here): the ingredients shown in the list; runtime removals hide them.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public class IIngredientManager {
    private final List<Object> ingredients = new ArrayList<>();
    /** Everything removed at runtime, in order. */
    public final List<Object> quitados = new ArrayList<>();

    /**
     * The ingredient type is ignored, and every type shares one list, unlike JEI, which keeps its
     * ingredients per type.
     */
    public <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> list) {
        ingredients.addAll(list);
    }

    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> list) {
        for (V v : list) {
            quitados.add(v);
            ingredients.removeIf(o -> mismo(o, v));
        }
    }

    public <V> List<V> getAllIngredients(IIngredientType<V> ingredientType) {
        List<V> l = new ArrayList<>();
        for (Object o : ingredients) {
            V v = ingredientType.castIngredient(o);
            if (v != null) l.add(v);
        }
        return l;
    }

    private static boolean mismo(Object a, Object b) {
        return a instanceof ItemStack x && b instanceof ItemStack y
                ? ItemStack.isSameItemSameComponents(x, y) : a.equals(b);
    }
}
