// Stand-in for JEI's IIngredientListOverlay (JEI cannot be had here): the ingredient list's search focus and hovered ingredient (set by a host).
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.IIngredientType;
import org.jetbrains.annotations.Nullable;

public class IIngredientListOverlay {
    public boolean focoTeclado;
    public Object bajoRaton;

    public boolean hasKeyboardFocus() {
        return focoTeclado;
    }

    @Nullable
    public <T> T getIngredientUnderMouse(IIngredientType<T> ingredientType) {
        return bajoRaton == null ? null : ingredientType.castIngredient(bajoRaton);
    }
}
