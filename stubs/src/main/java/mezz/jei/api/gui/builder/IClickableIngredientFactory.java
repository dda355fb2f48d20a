// Stand-in for JEI's IClickableIngredientFactory (JEI cannot be had here): builds clickable ingredients for GUI handlers.
package mezz.jei.api.gui.builder;

import java.util.Optional;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public class IClickableIngredientFactory {
    public IBuilder<ItemStack> createBuilder(ItemStack stack) {
        return new IBuilder<>(new ITypedIngredient<>(VanillaTypes.ITEM_STACK, stack));
    }

    public static class IBuilder<V> {
        private final ITypedIngredient<V> ingredient;

        IBuilder(ITypedIngredient<V> ingredient) {
            this.ingredient = ingredient;
        }

        public Optional<IClickableIngredient<V>> buildWithArea(int x, int y, int width, int height) {
            return Optional.of(new IClickableIngredient<>(ingredient, new Rect2i(x, y, width, height)));
        }
    }
}
