// Stand-in for Minecraft's Packet (the game cannot be had here): a message handed to a listener of its side.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T listener);
}
