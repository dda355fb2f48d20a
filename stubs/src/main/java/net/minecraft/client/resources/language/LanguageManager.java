// Stand-in for Minecraft's LanguageManager (the game cannot be had here): the selected language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() { return selected; }

    public void setSelected(String code) { this.selected = code; }
}
