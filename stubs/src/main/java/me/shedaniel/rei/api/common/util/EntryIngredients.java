// Stand-in for REI's EntryIngredients (REI cannot be had here): makes entry ingredients.
package me.shedaniel.rei.api.common.util;

import java.util.Collection;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import net.minecraft.world.item.ItemStack;

public final class EntryIngredients {
    private EntryIngredients() {}

    public static EntryIngredient ofItemStacks(Collection<ItemStack> stacks) {
        return EntryIngredient.of(stacks.stream().map(EntryStacks::of).toList());
    }

    public static EntryIngredient of(ItemStack stack) {
        return EntryIngredient.of(EntryStacks.of(stack));
    }
}
