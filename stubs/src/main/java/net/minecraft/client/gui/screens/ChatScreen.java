// Stand-in for Minecraft's ChatScreen (the game cannot be had here): the chat input screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override public boolean isPauseScreen() { return false; }
}
