// Stand-in for Minecraft's KeyboardHandler (the game cannot be had here): a clipboard kept in memory, no system clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String portapapeles = "";

    public String getClipboard() { return portapapeles; }

    public void setClipboard(String texto) { portapapeles = texto == null ? "" : texto; }
}
