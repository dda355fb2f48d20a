// Stand-in for Minecraft's CloudStatus (the game cannot be had here): the cloud setting.
package net.minecraft.client;

public enum CloudStatus { OFF, FAST, FANCY }
