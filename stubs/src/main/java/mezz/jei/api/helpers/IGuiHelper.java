// Stand-in for JEI's IGuiHelper (JEI cannot be had here): makes drawables.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class IGuiHelper {
    /** A 16x16 drawable of the item. */
    public IDrawable createDrawableItemLike(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        return new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public void draw(GuiGraphics g, int x, int y) { g.renderItem(stack, x, y); }
        };
    }
}
