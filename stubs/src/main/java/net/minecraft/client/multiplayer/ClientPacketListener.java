// Stand-in for Minecraft's ClientPacketListener (the game cannot be had here): the client's connection
// state the mod reads (recipes, registries, level) and the game packets the loopback hands it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener implements ClientGamePacketListener {
    private final RegistryAccess.Frozen registryAccess;
    private final RecipeManager recipeManager;

    public ClientPacketListener(RegistryAccess.Frozen registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) level.datosBloque(packet.getPos(), packet.getTag());
    }

    /** A system message: shown unless a ClientChatReceivedEvent listener cancels it. */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        var e = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(packet.content(), packet.overlay()));
        Minecraft mc = Minecraft.getInstance();
        if (!e.isCanceled() && mc.player != null) mc.player.displayClientMessage(e.getMessage(), packet.overlay());
    }

    /**
     * Title, subtitle and title-timing packets are dropped here, unlike Minecraft, which passes
     * them to the in-game GUI to show.
     */
    @Override public void setTitleText(ClientboundSetTitleTextPacket packet) {}

    @Override public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {}

    @Override public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {}
}
