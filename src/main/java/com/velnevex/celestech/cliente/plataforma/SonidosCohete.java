package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.registro.ModSonidos;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Sonidos del cohete: acentos puntuales (ignicion, estampido) y los bucles
 * sostenidos del motor en marcha.
 */
public final class SonidosCohete {

    private SonidosCohete() {}

    /** Un acento de una vez en un punto del mundo. */
    public static void puntual(ClientLevel level, double x, double y, double z, Supplier<SoundEvent> sonido, float volumen, float tono) {
        level.playLocalSound(x, y, z, sonido.get(), SoundSource.BLOCKS, volumen, tono, false);
    }

    public static void puntual(ClientLevel level, Vec3 p, Supplier<SoundEvent> sonido, float volumen, float tono) {
        puntual(level, p.x, p.y, p.z, sonido, volumen, tono);
    }

    /** La ignicion: el encendido y el golpe, con tono algo aleatorio. */
    public static void ignicion(ClientLevel level, Vec3 p, float fuerza) {
        // Both pitches are random in the range [0.90, 1.10).
        puntual(level, p, ModSonidos.COHETE_IGNICION, fuerza, 0.90f + level.random.nextFloat() * 0.20f);
        puntual(level, p, ModSonidos.COHETE_IGNICION_GOLPE, 0.8f * fuerza, 0.90f + level.random.nextFloat() * 0.20f);
    }

    /** El estampido del cohete. */
    public static void estampido(ClientLevel level, Vec3 p, float volumen, float tono) {
        puntual(level, p, ModSonidos.COHETE_ESTAMPIDO, volumen, tono);
    }

    /**
     * Una fuente de sonido del cohete en marcha: el grave y la turbina la
     * siguen mientras se actualice.
     */
    static final class Fuente {
        double x, y, z;
        float empuje;
        float dopler = 1f;
        float distancia;
        long ultimoTick;
        @Nullable Bucle grave;
        @Nullable Bucle turbina;
        double distanciaAnterior = -1;
    }

    /** Actualiza la posicion, el empuje y el doppler, y arranca los bucles si hace falta. */
    static void actualizar(ClientLevel level, Fuente f, Vec3 pos, float empuje, Vec3 camara) {
        // The tick stamp keeps the loops alive; Bucle stops them if it falls more than 4 ticks
        // behind.
        f.ultimoTick = level.getGameTime();
        f.x = pos.x;
        f.y = pos.y;
        f.z = pos.z;
        f.empuje = empuje;
        // Doppler aproximado por la variacion de distancia a la camara entre ticks
        double d = camara.distanceTo(pos);
        f.distancia = (float) d;
        // The distance change per tick times 20 gives the radial speed in blocks per second,
        // against a speed of sound of 340. Moving away at 20 b/s gives a factor of about 0.85. The
        // factor is clamped to [0.7, 1.35] and approached at 25% per update. The first update only
        // stores the distance.
        if (f.distanciaAnterior >= 0) {
            double vr = (d - f.distanciaAnterior) * 20.0;
            float objetivo = Mth.clamp((float) (1.0 / (1.0 + 3.0 * vr / 340.0)), 0.7f, 1.35f);
            f.dopler += (objetivo - f.dopler) * 0.25f;
        }
        f.distanciaAnterior = d;
        var mc = Minecraft.getInstance();
        // A loop starts only with thrust above 0.02 and within 300 blocks. A loop that has stopped
        // is replaced by a new instance.
        if (empuje > 0.02f && d < 300) {
            if (f.grave == null || f.grave.isStopped())
                mc.getSoundManager().play(f.grave = new Bucle(ModSonidos.COHETE_RUGIDO_GRAVE.get(), f, Tipo.GRAVE, level));
            if (f.turbina == null || f.turbina.isStopped())
                mc.getSoundManager().play(f.turbina = new Bucle(ModSonidos.COHETE_RUGIDO_TURBINA.get(), f, Tipo.TURBINA, level));
        }
    }

    private enum Tipo {GRAVE, TURBINA}

    /** Un bucle amarrado a la fuente, que se apaga al quedarse callado. */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final Fuente fuente;
        private final Tipo tipo;
        private final ClientLevel level;
        private int callado;

        Bucle(SoundEvent sonido, Fuente fuente, Tipo tipo, ClientLevel level) {
            super(sonido, SoundSource.BLOCKS, level.random);
            this.fuente = fuente;
            this.tipo = tipo;
            this.level = level;
            // The loop starts at a volume of 0.001, is allowed to start silent, and fades in
            // through tick().
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            seguir();
        }

        @Override
        public boolean canStartSilent() {
            // Arranca casi mudo y sube el volumen poco a poco
            return true;
        }

        private void seguir() {
            x = fuente.x;
            y = fuente.y;
            z = fuente.z;
        }

        @Override
        public void tick() {
            // Se para si cambia el mundo o la fuente deja de actualizarse
            if (level != Minecraft.getInstance().level || level.getGameTime() - fuente.ultimoTick > 4) {
                stop();
                return;
            }
            float objetivo;
            switch (tipo) {
                case GRAVE -> {
                    // The low rumble is cut to 0 at thrust of 0.01 or less. Otherwise it is at
                    // least 0.25.
                    objetivo = Mth.clamp(0.25f + 0.85f * fuente.empuje, 0, 1) * (fuente.empuje > 0.01f ? 1 : 0);
                    pitch = (0.92f + 0.16f * fuente.empuje) * fuente.dopler;
                }
                default -> {
                    // The turbine fades linearly with distance and is silent from 150 blocks on.
                    float lejos = Mth.clamp(1f - fuente.distancia / 150f, 0, 1);
                    objetivo = Mth.clamp(0.7f * (float) Math.pow(fuente.empuje, 1.3), 0, 1) * lejos;
                    pitch = (0.9f + 0.2f * fuente.empuje) * fuente.dopler;
                }
            }
            // Each tick moves the volume 18% toward the target.
            volume = Mth.lerp(0.18f, volume, objetivo);
            seguir();
            // Tras mas de 30 ticks callado, se detiene
            callado = volume < 0.02f && objetivo < 0.01f ? callado + 1 : 0;
            if (callado > 30)
                stop();
        }
    }
}
