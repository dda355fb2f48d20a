// Stand-in for EMI's EmiScreenBoundsProvider (EMI cannot be had here): the area a screen really covers.
package dev.emi.emi.api;

import dev.emi.emi.api.widget.Bounds;
import net.minecraft.client.gui.screens.Screen;

public interface EmiScreenBoundsProvider<T extends Screen> {
    Bounds getBounds(T screen);
}
