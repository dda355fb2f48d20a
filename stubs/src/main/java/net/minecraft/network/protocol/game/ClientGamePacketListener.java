// Stand-in for Minecraft's ClientGamePacketListener (the game cannot be had here): the client side of the game packets CelesTech sends.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void setTitleText(ClientboundSetTitleTextPacket packet);

    void setSubtitleText(ClientboundSetSubtitleTextPacket packet);

    void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet);
}
