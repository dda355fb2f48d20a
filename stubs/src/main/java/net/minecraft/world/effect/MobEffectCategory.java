// Stand-in for Minecraft's MobEffectCategory (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.effect;

/**
 * The game's constants also carry a tooltip text formatting.
 */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
