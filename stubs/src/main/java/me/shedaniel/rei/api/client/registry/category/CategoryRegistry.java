// Stand-in for REI's CategoryRegistry (REI cannot be had here): keeps the categories and their workstations.
package me.shedaniel.rei.api.client.registry.category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;

public class CategoryRegistry {
    public final Map<CategoryIdentifier<?>, DisplayCategory<?>> categories = new LinkedHashMap<>();
    public final Map<CategoryIdentifier<?>, List<EntryIngredient>> workstations = new LinkedHashMap<>();

    public void add(DisplayCategory<?>... categories) {
        for (DisplayCategory<?> c : categories) this.categories.put(c.getCategoryIdentifier(), c);
    }

    public void addWorkstations(CategoryIdentifier<?> category, EntryStack<?>... stations) {
        for (EntryStack<?> s : stations) addWorkstations(category, EntryIngredient.of(s));
    }

    public void addWorkstations(CategoryIdentifier<?> category, EntryIngredient... stations) {
        workstations.computeIfAbsent(category, c -> new ArrayList<>()).addAll(List.of(stations));
    }
}
