// Stand-in for JEI's UidContext (JEI cannot be had here): where a subtype id is asked for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext { Ingredient, Recipe }
