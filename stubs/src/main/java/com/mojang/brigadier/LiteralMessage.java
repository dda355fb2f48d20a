// Stand-in for Mojang's brigadier LiteralMessage (brigadier cannot be had here): a plain-text message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() { return getString; }
}
