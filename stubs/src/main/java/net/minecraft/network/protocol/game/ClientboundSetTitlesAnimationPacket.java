// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket (the game cannot be had here): title fade timings in ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
    public int getFadeIn() { return fadeIn; }
    public int getStay() { return stay; }
    public int getFadeOut() { return fadeOut; }

    @Override
    public void handle(ClientGamePacketListener listener) { listener.setTitlesAnimation(this); }
}
