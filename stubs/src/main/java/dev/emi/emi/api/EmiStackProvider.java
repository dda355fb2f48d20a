// Stand-in for EMI's EmiStackProvider (EMI cannot be had here): the stack a screen has at a point.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiStackInteraction;
import net.minecraft.client.gui.screens.Screen;

public interface EmiStackProvider<T extends Screen> {
    EmiStackInteraction getStackAt(T screen, int x, int y);
}
