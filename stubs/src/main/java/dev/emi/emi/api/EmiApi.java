// Stand-in for EMI's EmiApi (EMI cannot be had here): the hovered stack and search focus (set by a host) and the last "show" request.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStackInteraction;

public final class EmiApi {
    public static boolean busquedaEnfocada;
    public static EmiStackInteraction bajoRaton = EmiStackInteraction.EMPTY;
    /** The last request: what was asked ("recetas", "usos", "categoria") and of what. */
    public static Peticion ultima;

    public record Peticion(String tipo, Object objeto) {}

    private EmiApi() {}

    public static boolean isSearchFocused() {
        return busquedaEnfocada;
    }

    public static EmiStackInteraction getHoveredStack(boolean includeStandard) {
        return bajoRaton;
    }

    /**
     * These only record the request in this stub; EMI opens its recipe screen.
     */
    public static void displayRecipes(EmiIngredient stack) {
        ultima = new Peticion("recetas", stack);
    }

    public static void displayUses(EmiIngredient stack) {
        ultima = new Peticion("usos", stack);
    }

    public static void displayRecipeCategory(EmiRecipeCategory category) {
        ultima = new Peticion("categoria", category);
    }
}
