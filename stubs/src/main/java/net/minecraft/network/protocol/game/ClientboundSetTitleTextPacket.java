// Stand-in for Minecraft's ClientboundSetTitleTextPacket (the game cannot be had here): the title line.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) { listener.setTitleText(this); }
}
