// Stand-in for Minecraft's FeatureFlagSet (the game cannot be had here): only what CelesTech's stand-ins call.
package net.minecraft.world.flag;

/** The experimental features a thing needs; here every feature is always on. */
public final class FeatureFlagSet {
  static final FeatureFlagSet DEFAULT = new FeatureFlagSet();

  private FeatureFlagSet() {}
}
