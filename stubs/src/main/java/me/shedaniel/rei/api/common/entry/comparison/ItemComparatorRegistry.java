// Stand-in for REI's ItemComparatorRegistry (REI cannot be had here): keeps the item comparators by item.
package me.shedaniel.rei.api.common.entry.comparison;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemComparatorRegistry {
    public final Map<Item, EntryComparator<ItemStack>> comparators = new LinkedHashMap<>();

    public void register(EntryComparator<ItemStack> comparator, Item... items) {
        for (Item i : items) comparators.put(i, comparator);
    }

    /** The stack's hash by its item's comparator (0 when it has none). */
    public long hash(ComparisonContext context, ItemStack stack) {
        EntryComparator<ItemStack> c = comparators.get(stack.getItem());
        return c == null ? 0 : c.hash(context, stack);
    }
}
