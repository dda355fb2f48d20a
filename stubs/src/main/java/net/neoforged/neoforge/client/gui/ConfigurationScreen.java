// Stand-in for NeoForge's ConfigurationScreen (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

/** NeoForge's generic config screen for a mod: lists the mod's registered configs. */
public class ConfigurationScreen extends Screen {
  protected final ModContainer mod;
  protected final Screen parent;

  public ConfigurationScreen(ModContainer mod, Screen parent) {
    super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
    this.mod = mod;
    this.parent = parent;
  }

  /** The configs this screen edits. */
  public List<ModConfig> configs() {
    return ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getModId().equals(mod.getModId())).toList();
  }
}
