// Stand-in for REI's REIClientPlugin (REI cannot be had here): the client plugin hooks CelesTech overrides.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;

public interface REIClientPlugin {
    default void registerItemComparators(ItemComparatorRegistry registry) {}

    default void registerEntries(EntryRegistry registry) {}

    default void registerCategories(CategoryRegistry registry) {}

    default void registerDisplays(DisplayRegistry registry) {}

    default void registerScreens(ScreenRegistry registry) {}

    default void registerExclusionZones(ExclusionZones zones) {}
}
