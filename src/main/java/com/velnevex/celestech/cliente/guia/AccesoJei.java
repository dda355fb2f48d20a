package com.velnevex.celestech.cliente.guia;

import java.util.function.BiConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.lwjgl.glfw.GLFW;

/**
 * Teclas de recetas y usos de JEI/EMI para la guía, sin depender de las clases de
 * ninguno de los dos: los consumidores se asignan desde fuera.
 */
public final class AccesoJei {

    /** El booleano es verdadero para usos y falso para recetas. */
    public static BiConsumer<ItemStack, Boolean> items = (i, u) -> {};
    public static BiConsumer<FluidStack, Boolean> fluidos = (f, u) -> {};
    public static boolean disponible;

    private AccesoJei() {
    }

    /** Busca las asignaciones de teclas por nombre; si no hay ninguna registrada,
        vale la tecla de respaldo. */
    private static boolean coincide(int tecla, int scan, int respaldo, String... nombres) {
        // Records whether any named mapping exists at all; if one does, the raw fallback key no
        // longer applies even when it is unbound.
        boolean alguna = false;
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            for (String n : nombres) {
                if (k.getName().equals(n)) {
                    alguna = true;
                    if (k.matches(tecla, scan)) return true;
                }
            }
        }
        // A fallback below zero disables the fallback.
        return !alguna && respaldo >= 0 && tecla == respaldo;
    }

    /** R, la tecla que los dos tienen por defecto. */
    public static boolean esRecetas(int tecla, int scan) {
        return coincide(tecla, scan, GLFW.GLFW_KEY_R, "key.jei.showRecipe", "key.jei.showRecipe2", "key.emi.view_recipes");
    }

    /** U, la tecla que los dos tienen por defecto. */
    public static boolean esUsos(int tecla, int scan) {
        return coincide(tecla, scan, GLFW.GLFW_KEY_U, "key.jei.showUses", "key.jei.showUses2", "key.emi.view_uses");
    }

    /** Si la tecla es la de recetas o usos, la envía con el objeto o, si no hay, el
        fluido; devuelve si se ha atendido. */
    public static boolean pulsar(int tecla, int scan, ItemStack item, FluidStack fluido) {
        if (!disponible) return false;
        boolean recetas = esRecetas(tecla, scan);
        boolean usos = esUsos(tecla, scan);
        if (!recetas && !usos) return false;
        // The item wins when both are present. Recipes take priority when the key matches both,
        // because usos is sent as !recetas.
        if (!item.isEmpty()) {
            items.accept(item, !recetas);
            return true;
        }
        if (!fluido.isEmpty()) {
            fluidos.accept(fluido, !recetas);
            return true;
        }
        // A matching key with nothing under the cursor is not consumed.
        return false;
    }

    /** Nombre de la tecla asignada para la pista; si no hay ninguna, el respaldo. */
    public static String nombreRecetas() {
        // Checks EMI first, then JEI. Only the primary JEI binding is named; the secondary one is
        // checked when pressed but never shown.
        return nombre("R", "key.emi.view_recipes", "key.jei.showRecipe");
    }

    public static String nombreUsos() {
        return nombre("U", "key.emi.view_uses", "key.jei.showUses");
    }

    private static String nombre(String respaldo, String... claves) {
        for (String clave : claves) {
            for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
                // Unbound mappings are skipped, so an unbound EMI key falls through to JEI and
                // then to the letter.
                if (k.getName().equals(clave) && !k.isUnbound()) {
                    return k.getTranslatedKeyMessage().getString();
                }
            }
        }
        return respaldo;
    }
}
