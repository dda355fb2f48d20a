// Stand-in for Minecraft's ModelState (the game cannot be had here): a model's rotation when baked.
package net.minecraft.client.resources.model;

public interface ModelState {
    default boolean isUvLocked() { return false; }
}
