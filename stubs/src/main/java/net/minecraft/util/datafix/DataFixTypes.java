// Stand-in for Minecraft's DataFixTypes (the game cannot be had here): only what CelesTech calls.
package net.minecraft.util.datafix;

/** Which kind of saved data a file holds; no data fixing happens here. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}
