// Stand-in for REI's Slot (REI cannot be had here): a slot showing entries, with its background and input/output mark.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.client.gui.GuiGraphics;

public class Slot extends Widget {
    public static final int UN_MARKED = 0, INPUT = 1, OUTPUT = 2;

    private final Rectangle bounds;
    private final List<EntryStack<?>> entries = new ArrayList<>();
    private boolean background = true;
    private int noticeMark = UN_MARKED;

    public Slot(Rectangle bounds) {
        this.bounds = bounds;
    }

    public Slot entry(EntryStack<?> stack) {
        entries.add(stack);
        return this;
    }

    public Slot entries(Collection<? extends EntryStack<?>> stacks) {
        entries.addAll(stacks);
        return this;
    }

    public Slot disableBackground() {
        background = false;
        return this;
    }

    public Slot markInput() {
        noticeMark = INPUT;
        return this;
    }

    public Slot markOutput() {
        noticeMark = OUTPUT;
        return this;
    }

    public Rectangle getBounds() { return bounds; }

    public List<EntryStack<?>> getEntries() { return entries; }

    public boolean isBackgroundEnabled() { return background; }

    public int getNoticeMark() { return noticeMark; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        if (background) g.fill(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, 0xFF8B8B8B);
        // Only the first entry is ever drawn in this stub, while REI's slot cycles through its
        // entries over time.
        if (!entries.isEmpty()) entries.get(0).render(g, bounds, mouseX, mouseY, delta);
    }
}
