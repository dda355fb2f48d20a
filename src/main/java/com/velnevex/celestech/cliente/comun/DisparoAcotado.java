package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Sonido posicional de un solo disparo que dura un tiempo acotado y se apaga con un
 * fundido corto al final.
 */
public final class DisparoAcotado extends AbstractTickableSoundInstance {

    /**
     * The fade length also sets the shortest life: lanzar never gives a lifetime below FUNDIDO + 1
     * ticks.
     */
    private static final int FUNDIDO = 5; // ticks de salida (≈0.25 s), evita el corte duro

    private final float volumenBase;
    private final int vida;
    private int edad;

    private DisparoAcotado(SoundEvent sonido, SoundSource fuente, float volumen,
                           float tono, double x, double y, double z, int vida) {
        super(sonido, fuente, RandomSource.create());
        this.volumenBase = volumen;
        this.volume = volumen;
        this.pitch = tono;
        this.x = x; this.y = y; this.z = z;
        this.looping = false;
        this.delay = 0;
        this.vida = vida;
    }

    /** Lanza un disparo posicional que vive {@code segundosMax} y se apaga solo. */
    public static void lanzar(SoundEvent sonido, SoundSource fuente, float volumen,
                              float tono, double x, double y, double z, double segundosMax) {
        // Seconds become game ticks at 20 per second, rounded up, e.g. 0.33 s gives 7 ticks.
        int vida = Math.max(FUNDIDO + 1, (int) Math.ceil(segundosMax * 20.0));
        Minecraft.getInstance().getSoundManager()
                .play(new DisparoAcotado(sonido, fuente, volumen, tono, x, y, z, vida));
    }

    @Override
    public void tick() {
        edad++;
        int resta = vida - edad;
        if (resta <= 0) {
            this.stop();
            return;
        }
        // Over the last ticks volume falls linearly: 4 left gives 80%, 1 left gives 20%.
        if (resta < FUNDIDO) {
            this.volume = volumenBase * Mth.clamp(resta / (float) FUNDIDO, 0f, 1f);
        }
    }
}
