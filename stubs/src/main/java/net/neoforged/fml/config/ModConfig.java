// Stand-in for FML's ModConfig (the game cannot be had here): only what CelesTech calls.
package net.neoforged.fml.config;

import java.util.Locale;
import net.neoforged.fml.ModContainer;

/** A registered config: its type, spec, owning mod and file name. */
public class ModConfig {
  public enum Type {
    COMMON, CLIENT, SERVER, STARTUP;

    public String extension() { return name().toLowerCase(Locale.ROOT); }
  }

  private final Type type;
  private final IConfigSpec spec;
  private final ModContainer container;
  private final String fileName;

  public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
    this.type = type;
    this.spec = spec;
    this.container = container;
    this.fileName = fileName;
  }

  public Type getType() { return type; }
  public IConfigSpec getSpec() { return spec; }
  public ModContainer getContainer() { return container; }
  public String getModId() { return container.getModId(); }
  public String getFileName() { return fileName; }
}
