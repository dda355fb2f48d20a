// Stand-in for Minecraft's MenuScreens (the game cannot be had here): the screen factory of each menu type
// (filled through RegisterMenuScreensEvent) and the opening of a menu's screen on the client.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** The table RegisterMenuScreensEvent fills (the host hands it to the event). */
    public static Map<MenuType<?>, ScreenConstructor<?, ?>> pantallas() { return SCREENS; }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        // The menu is made before the lookup, even with no screen registered; the game looks up
        // first.
        abrir(type.create(containerId, minecraft.player.getInventory()), minecraft, title);
    }

    /** Opens the registered screen for a menu the client already made; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean abrir(T menu, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> c = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        if (c == null) return false;
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(c.create(menu, minecraft.player.getInventory(), title));
        return true;
    }

    /** U is bounded by Screen alone: with the game's extra "& MenuAccess<T>" javac cannot type the mod's implicit lambdas. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
