// Stand-in for JEI's IBookmarkOverlay (JEI cannot be had here): the bookmarked stack under the mouse (set by a host).
package mezz.jei.api.runtime;

import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class IBookmarkOverlay {
    public ItemStack bajoRaton;

    @Nullable
    public ItemStack getItemStackUnderMouse() {
        return bajoRaton;
    }
}
