// Stand-in for Mojang's brigadier ParsedArgument (brigadier cannot be had here): a parsed value and where it was.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
    public ParsedArgument(int start, int end, T result) { this(StringRange.between(start, end), result); }
}
