// Stand-in for Mojang's brigadier ParseResults (brigadier cannot be had here): how far the input was parsed, the context built so far and the errors of the branches that failed.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final ImmutableReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = new ImmutableReader(reader.getString(), reader.getCursor());
        this.exceptions = exceptions;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    /** A reader at the place where parsing stopped. */
    public StringReader getReader() {
        // A fresh mutable reader is made on each call; brigadier returns the stored read-only
        // reader itself.
        StringReader r = new StringReader(reader.string());
        r.setCursor(reader.cursor());
        return r;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }

    private record ImmutableReader(String string, int cursor) {
    }
}
