// Stand-in for Minecraft's SharedSuggestionProvider (the game cannot be had here): the suggestion helpers CelesTech calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** Whether the typed text starts the candidate or one of its '_'-separated parts. */
    static boolean matchesSubStr(String input, String candidate) {
        if (candidate.startsWith(input)) return true;
        // Only '_' starts a part here; Minecraft's check also treats '.' as a part separator.
        for (int at = candidate.indexOf('_'); at >= 0; at = candidate.indexOf('_', at + 1)) {
            if (candidate.startsWith(input, at + 1)) return true;
        }
        return false;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String c : candidates) {
            if (matchesSubStr(typed, c.toLowerCase(Locale.ROOT))) builder.suggest(c);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(Arrays.asList(candidates), builder);
    }
}
