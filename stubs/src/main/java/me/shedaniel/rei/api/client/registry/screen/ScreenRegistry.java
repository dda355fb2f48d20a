// Stand-in for REI's ScreenRegistry (REI cannot be had here): keeps the focused-stack providers and asks them in order.
package me.shedaniel.rei.api.client.registry.screen;

import dev.architectury.event.CompoundEventResult;
import java.util.ArrayList;
import java.util.List;
import me.shedaniel.math.Point;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.client.gui.screens.Screen;
import org.jetbrains.annotations.Nullable;

public class ScreenRegistry {
    public final List<FocusedStackProvider> focusedStackProviders = new ArrayList<>();

    public void registerFocusedStack(FocusedStackProvider provider) {
        focusedStackProviders.add(provider);
    }

    /** The first entry a provider answers with, or null. */
    @Nullable
    public EntryStack<?> getFocusedStack(Screen screen, Point mouse) {
        for (FocusedStackProvider p : focusedStackProviders) {
            CompoundEventResult<EntryStack<?>> r = p.provide(screen, mouse);
            if (r.interruptsFurtherEvaluation()) return r.object();
        }
        return null;
    }
}
