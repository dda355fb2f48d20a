// Stand-in for JEI's IClickableIngredient (JEI cannot be had here): an ingredient on a screen and the area it covers.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.client.renderer.Rect2i;

public record IClickableIngredient<T>(ITypedIngredient<T> getTypedIngredient, Rect2i getArea) {}
