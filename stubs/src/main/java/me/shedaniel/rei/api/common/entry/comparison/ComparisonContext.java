// Stand-in for REI's ComparisonContext (REI cannot be had here): how strictly entries are compared.
package me.shedaniel.rei.api.common.entry.comparison;

public enum ComparisonContext { EXACT, FUZZY }
