// Stand-in for Minecraft's SimpleSoundInstance (the game cannot be had here): a one-shot sound's settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25F); }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return forUI(sound.value(), pitch); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        // Minecraft also marks UI sounds as relative to the listener and without attenuation; this
        // stub has neither setting.
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, RandomSource.create(), 0.0, 0.0, 0.0);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch, float volume) { return forUI(sound.value(), pitch, volume); }

    public static SimpleSoundInstance forAmbientAddition(SoundEvent sound) {
        return new SimpleSoundInstance(sound, SoundSource.AMBIENT, 1.0F, 1.0F, RandomSource.create(), 0.0, 0.0, 0.0);
    }
}
