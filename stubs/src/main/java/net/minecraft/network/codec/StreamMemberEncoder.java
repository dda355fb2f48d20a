// Stand-in for Minecraft's StreamMemberEncoder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
