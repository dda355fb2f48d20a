// Stand-in for Minecraft's ParticleStatus (the game cannot be had here): the particles setting.
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
