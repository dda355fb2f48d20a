// Stand-in for NeoForge's FluidType (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

/** The physical kind of a fluid (shared by its source and flowing forms): name, density, heat... */
public class FluidType {
  public static final int BUCKET_VOLUME = 1000;

  private final String descriptionId;
  private final int lightLevel;
  private final int density;
  private final int temperature;
  private final int viscosity;
  private final boolean canConvertToSource;

  public FluidType(Properties properties) {
    this.descriptionId = properties.descriptionId;
    this.lightLevel = properties.lightLevel;
    this.density = properties.density;
    this.temperature = properties.temperature;
    this.viscosity = properties.viscosity;
    this.canConvertToSource = properties.canConvertToSource;
  }

  public Component getDescription() { return Component.translatable(getDescriptionId()); }
  public Component getDescription(FluidStack stack) { return Component.translatable(getDescriptionId(stack)); }
  /**
   * This stub gives null when no descriptionId was set, whereas NeoForge builds one from the
   * type's registry name.
   */
  public String getDescriptionId() { return descriptionId; }
  public String getDescriptionId(FluidStack stack) { return getDescriptionId(); }
  public int getLightLevel() { return lightLevel; }
  public int getLightLevel(FluidStack stack) { return getLightLevel(); }
  public int getDensity() { return density; }
  public int getDensity(FluidStack stack) { return getDensity(); }
  public int getTemperature() { return temperature; }
  public int getTemperature(FluidStack stack) { return getTemperature(); }
  public int getViscosity() { return viscosity; }
  public int getViscosity(FluidStack stack) { return getViscosity(); }
  /** Gases have no positive density. */
  public boolean isLighterThanAir() { return density <= 0; }
  public boolean canConvertToSource(FluidStack stack) { return canConvertToSource; }

  /**
   * This stub prints the description id, whereas NeoForge prints the registry name.
   */
  @Override public String toString() { return descriptionId; }

  public static final class Properties {
    private String descriptionId;
    private int lightLevel = 0;
    private int density = 1000;
    private int temperature = 300;
    private int viscosity = 1000;
    private boolean canConvertToSource = false;

    private Properties() {}

    public static Properties create() { return new Properties(); }
    public Properties descriptionId(String id) { descriptionId = id; return this; }
    public Properties lightLevel(int v) { lightLevel = v; return this; }
    public Properties density(int v) { density = v; return this; }
    public Properties temperature(int v) { temperature = v; return this; }
    public Properties viscosity(int v) { viscosity = v; return this; }
    public Properties canConvertToSource(boolean v) { canConvertToSource = v; return this; }
  }
}
