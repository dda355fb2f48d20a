// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (the game cannot be had here): the subtitle line.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.setSubtitleText(this); }
}
