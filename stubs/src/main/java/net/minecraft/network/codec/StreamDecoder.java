// Stand-in for Minecraft's StreamDecoder (the game cannot be had here): only what CelesTech calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
