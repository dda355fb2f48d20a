// Stand-in for Mojang's brigadier Suggestion (brigadier cannot be had here): a text to put over a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) {
    /** The input with this suggestion put in its span. */
    public String apply(String input) {
        return input.substring(0, getRange.getStart()) + getText + input.substring(Math.min(getRange.getEnd(), input.length()));
    }
}
