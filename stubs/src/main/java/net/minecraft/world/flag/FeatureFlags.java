// Stand-in for Minecraft's FeatureFlags (the game cannot be had here): only what CelesTech's stand-ins call.
package net.minecraft.world.flag;

public final class FeatureFlags {
  private FeatureFlags() {}

  public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.DEFAULT;
}
