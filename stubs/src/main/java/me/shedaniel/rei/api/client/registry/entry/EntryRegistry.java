// Stand-in for REI's EntryRegistry (REI cannot be had here): the entry list; removals take entries out now and keep later ones out.
package me.shedaniel.rei.api.client.registry.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import me.shedaniel.rei.api.common.entry.EntryStack;

public class EntryRegistry {
    private final List<EntryStack<?>> entries = new ArrayList<>();
    public final List<Predicate<EntryStack<?>>> removals = new ArrayList<>();

    public void addEntries(Collection<? extends EntryStack<?>> stacks) {
        for (EntryStack<?> s : stacks) if (removals.stream().noneMatch(p -> p.test(s))) entries.add(s);
    }

    public void removeEntryIf(Predicate<EntryStack<?>> predicate) {
        removals.add(predicate);
        entries.removeIf(predicate);
    }

    public Stream<EntryStack<?>> getEntryStacks() {
        return entries.stream();
    }
}
