// Stand-in for Minecraft's Pose (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.entity;

/**
 * Fewer constants than Minecraft's Pose, so ordinals differ.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING, SITTING }
