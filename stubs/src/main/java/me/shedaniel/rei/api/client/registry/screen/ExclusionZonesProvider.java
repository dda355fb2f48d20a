// Stand-in for REI's ExclusionZonesProvider (REI cannot be had here): areas of a screen REI keeps clear of.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.Collection;
import me.shedaniel.math.Rectangle;

public interface ExclusionZonesProvider<T> {
    Collection<Rectangle> provide(T screen);
}
