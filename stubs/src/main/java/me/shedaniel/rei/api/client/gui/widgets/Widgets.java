// Stand-in for REI's Widgets (REI cannot be had here): makes drawable widgets and slots.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.DrawableConsumer;
import net.minecraft.client.gui.GuiGraphics;

public final class Widgets {
    private Widgets() {}

    public static Widget createDrawableWidget(DrawableConsumer drawable) {
        return new Widget() {
            @Override
            public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
                drawable.render(g, mouseX, mouseY, delta);
            }
        };
    }

    /** An 18x18 slot whose 16x16 inside starts at the point. */
    public static Slot createSlot(Point point) {
        return new Slot(new Rectangle(point.x - 1, point.y - 1, 18, 18));
    }

    public static Slot createSlot(Rectangle bounds) {
        return new Slot(bounds);
    }
}
