// Stand-in for Minecraft's NarratedElementType (the game cannot be had here): kinds of narration.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
