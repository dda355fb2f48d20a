// Stand-in for REI's EntryStacks (REI cannot be had here): makes entry stacks.
package me.shedaniel.rei.api.common.util;

import java.util.List;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class EntryStacks {
    private EntryStacks() {}

    public static EntryStack<ItemStack> of(ItemStack stack) {
        return new EntryStack<>(stack.copy(), List.of());
    }

    public static EntryStack<ItemStack> of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public static EntryStack<dev.architectury.fluid.FluidStack> of(dev.architectury.fluid.FluidStack stack) {
        return new EntryStack<>(stack, List.of());
    }
}
