// Stand-in for Minecraft's RegistrationInfo (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

/**
 * Minecraft's record holds a known pack and lifecycle instead.
 */
public record RegistrationInfo(boolean builtIn) {
  public static final RegistrationInfo BUILT_IN = new RegistrationInfo(true);
}
