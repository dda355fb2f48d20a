// Stand-in for Minecraft's TranslatableContents (the game cannot be had here): key, fallback and arguments, resolved through a language table the host may load (see setLanguage).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import org.jetbrains.annotations.Nullable;

public final class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    /** Translation table (key -> pattern); empty until the host loads one. */
    private static volatile Map<String, String> language = Map.of();

    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** Hook for the host: the table used to resolve every translatable component. */
    public static void setLanguage(Map<String, String> table) { language = Map.copyOf(table); }
    public static Map<String, String> getLanguage() { return language; }

    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public void appendText(StringBuilder out) {
        // Unlike the game, which resolves through its loaded language, this reads only the table
        // given to setLanguage; until then it shows the fallback or key.
        String pattern = language.get(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        // %s takes the next argument, %n$s the n-th, %% is a percent sign.
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (pattern.charAt(i + 1) == '%') { out.append('%'); i++; continue; }
            int index;
            if (j > i + 1 && pattern.startsWith("$s", j)) {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (pattern.charAt(i + 1) == 's') {
                index = next++;
                i++;
            } else { out.append(c); continue; }
            if (index >= 0 && index < args.length) {
                Object a = args[index];
                out.append(a instanceof FormattedText t ? t.getString() : String.valueOf(a));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
