// Stand-in for Minecraft's LocalPlayer (the game cannot be had here): the client's own player; closing its
// menu tells the server through the game mode's link.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public void closeContainer() {
        if (minecraft.gameMode != null) minecraft.gameMode.cerrarMenu(containerMenu.containerId);
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        // The message is printed to standard output; Minecraft shows it in chat or above the
        // hotbar.
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }
}
