// Stand-in for REI's EntryIngredient (REI cannot be had here): the alternative entries of one slot.
package me.shedaniel.rei.api.common.entry;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

public final class EntryIngredient extends AbstractList<EntryStack<?>> {
    private final List<EntryStack<?>> stacks;

    private EntryIngredient(List<EntryStack<?>> stacks) {
        this.stacks = stacks;
    }

    public static EntryIngredient of(EntryStack<?>... stacks) {
        return new EntryIngredient(List.of(stacks));
    }

    public static EntryIngredient of(Collection<? extends EntryStack<?>> stacks) {
        return new EntryIngredient(List.copyOf(stacks));
    }

    public EntryIngredient map(UnaryOperator<EntryStack<?>> transformer) {
        return new EntryIngredient(stacks.stream().<EntryStack<?>>map(transformer).toList());
    }

    @Override
    public EntryStack<?> get(int index) {
        return stacks.get(index);
    }

    @Override
    public int size() {
        return stacks.size();
    }
}
