// Stand-in for NeoForge's IConfigScreenFactory (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Makes a mod's config screen (the extension point the mod list opens). */
@FunctionalInterface
public interface IConfigScreenFactory {
  Screen createScreen(ModContainer container, Screen modListScreen);
}
