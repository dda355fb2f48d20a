// Stand-in for REI's EntryComparator (REI cannot be had here): a hash that tells entries of one kind apart.
package me.shedaniel.rei.api.common.entry.comparison;

public interface EntryComparator<T> {
    long hash(ComparisonContext context, T value);
}
