// Stand-in for REI's ExclusionZones (REI cannot be had here): keeps exclusion zone providers by screen class and asks them.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import me.shedaniel.math.Rectangle;

public class ExclusionZones {
    public final Map<Class<?>, List<ExclusionZonesProvider<?>>> providers = new LinkedHashMap<>();

    public <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider) {
        providers.computeIfAbsent(screenClass, c -> new ArrayList<>()).add(provider);
    }

    /** The zones every provider for the screen's class (or a superclass) gives. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Rectangle> zonas(Object screen) {
        List<Rectangle> l = new ArrayList<>();
        providers.forEach((c, ps) -> {
            if (c.isInstance(screen)) for (ExclusionZonesProvider p : ps) l.addAll(p.provide(screen));
        });
        return l;
    }
}
