// Stand-in for Minecraft's StreamEncoder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
