// Stand-in for Minecraft's TickableSoundInstance (the game cannot be had here): a sound updated every client tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
