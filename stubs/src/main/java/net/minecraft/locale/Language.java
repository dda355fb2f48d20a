// Stand-in for Minecraft's Language (the game cannot be had here): reads the translation table the host
// loaded (TranslatableContents' table).
package net.minecraft.locale;

import net.minecraft.network.chat.contents.TranslatableContents;

public abstract class Language {
    private static final Language TABLA = new Language() {
        @Override
        public String getOrDefault(String key, String defaultValue) {
            return TranslatableContents.getLanguage().getOrDefault(key, defaultValue);
        }

        @Override
        public boolean has(String key) { return TranslatableContents.getLanguage().containsKey(key); }
    };

    public static Language getInstance() { return TABLA; }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    /**
     * Always false in this stub; in the game the loaded language decides.
     */
    public boolean isDefaultRightToLeft() { return false; }
}
