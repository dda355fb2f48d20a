// Stand-in for Mojang's brigadier CommandDispatcher (brigadier cannot be had here): keeps the command tree, parses input against it, runs the matched command and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the command; a root of the same name is merged with the one already registered. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the node the root now holds under this name, which after a merge is the earlier
        // node; brigadier returns the newly built node instead.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) throw UNKNOWN_COMMAND.createWithContext(reader);
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        // Runs only the one matched command, unlike brigadier, which also follows redirects and
        // forks and reports results to a result consumer.
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException thrown by a child's parse escapes here, unlike brigadier,
                // which turns it into a CommandSyntaxException and records it as that child's
                // error.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        // Best first: the one that read all the input, then the one without errors.
        potentials.sort((a, b) -> {
            boolean aEnd = !a.getReader().canRead(), bEnd = !b.getReader().canRead();
            if (aEnd != bEnd) return aEnd ? -1 : 1;
            boolean aOk = a.getExceptions().isEmpty(), bOk = b.getExceptions().isEmpty();
            if (aOk != bOk) return aOk ? -1 : 1;
            return 0;
        });
        return potentials.get(0);
    }

    /** Completions at the end of the parsed input, from the children of the last node fully behind the cursor. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        StringReader reader = parse.getReader();
        String input = reader.getString();
        CommandContextBuilder<S> context = parse.getContext();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> n : nodes) {
            StringRange r = n.getRange();
            if (r.getEnd() < input.length()) {
                parent = n.getNode();
                start = r.getEnd() + 1;
            }
        }
        CommandContext<S> built = context.build(input);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                // Waits for each child's suggestions with join, where brigadier combines the
                // futures and returns without blocking.
                all.add(child.listSuggestions(built, new SuggestionsBuilder(input, Math.min(start, input.length()))).join());
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }

    /** The usage lines under a node ("a b <c>"), as far as the source may use them. */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        usage(node, source, out, "", restricted);
        return out.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, S source, List<String> out, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) out.add(prefix);
        for (CommandNode<S> child : node.getChildren()) {
            usage(child, source, out, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(), restricted);
        }
    }
}
