// Stand-in for Minecraft's SoundManager (the game cannot be had here): sound playback is not rebuilt;
// it keeps the tickable sounds playing and ticks them until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<TickableSoundInstance> sonando = new ArrayList<>();

    public void play(SoundInstance sound) {
        oidos.add(sound);
        if (oidos.size() > 256) oidos.remove(0);
        if (sound instanceof TickableSoundInstance t && !t.isStopped()) sonando.add(t);
    }

    /** Sounds played so far (not heard: kept so a test can read them). */
    private final List<SoundInstance> oidos = new ArrayList<>();

    public List<SoundInstance> oidos() { return oidos; }

    /**
     * The delay is ignored here; Minecraft starts the sound that many ticks later.
     */
    public void playDelayed(SoundInstance sound, int delay) { play(sound); }

    public void stop() { sonando.clear(); }

    public void stop(SoundInstance sound) { sonando.remove(sound); }

    public boolean isActive(SoundInstance sound) { return sonando.contains(sound); }

    /** One client tick of the playing sounds. */
    public void tick() {
        for (TickableSoundInstance t : List.copyOf(sonando)) {
            t.tick();
            if (t.isStopped()) sonando.remove(t);
        }
    }
}
