// Stand-in for REI's EntryStack (REI cannot be had here): an item or fluid entry with extra tooltip lines; draws itself.
package me.shedaniel.rei.api.common.entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class EntryStack<T> implements Renderer {
    private final T value;
    private final List<Component> tooltip;

    public EntryStack(T value, List<Component> tooltip) {
        this.value = value;
        this.tooltip = tooltip;
    }

    public T getValue() {
        return value;
    }

    /** The same entry with these lines added to its tooltip. */
    public EntryStack<T> tooltip(Component... lines) {
        List<Component> l = new ArrayList<>(tooltip);
        l.addAll(Arrays.asList(lines));
        return new EntryStack<>(value, List.copyOf(l));
    }

    public List<Component> getTooltipLines() {
        return tooltip;
    }

    public boolean isEmpty() {
        return value instanceof ItemStack s ? s.isEmpty()
                : value instanceof dev.architectury.fluid.FluidStack f && f.isEmpty();
    }

    @Override
    public void render(GuiGraphics g, Rectangle bounds, int mouseX, int mouseY, float delta) {
        int x = bounds.x + (bounds.width - 16) / 2, y = bounds.y + (bounds.height - 16) / 2;
        // An item stack is drawn centred in the bounds; any other non-empty value, such as a
        // fluid, fills the bounds with one fixed blue colour here, where REI draws the fluid's own
        // texture.
        if (value instanceof ItemStack s) g.renderItem(s, x, y);
        else if (!isEmpty()) g.fill(bounds.x + 1, bounds.y + 1, bounds.x + bounds.width - 1, bounds.y + bounds.height - 1, 0xFF3F76E4);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
