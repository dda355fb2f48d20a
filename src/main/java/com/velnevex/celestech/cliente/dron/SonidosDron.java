package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

// Los sonidos que salen del dron: el zumbido de los motores, en bucle mientras
// vuela.
public final class SonidosDron {
    // Volumen del bucle en vuelo.
    static final float VOLUMEN = 0.35f;

    // Un bucle por dron: aparece al volar y se para unos ticks después de
    // quedar en silencio.
    private static final Map<DronCombate, Bucle> BUCLES = new WeakHashMap<>();

    private SonidosDron() {}

    public static void tick(DronCombate d) {
        // Only starts loops; an existing loop fades out by itself once the drone stops flying.
        if (d.estado() != EstadoDron.VUELO) return;
        Bucle actual = BUCLES.get(d);
        // A new loop replaces one only after the old one has stopped, so a drone never plays two
        // at once.
        if (actual != null && !actual.isStopped()) return;
        Bucle b = new Bucle(d);
        BUCLES.put(d, b);
        Minecraft.getInstance().getSoundManager().play(b);
    }

    private static final class Bucle extends AbstractTickableSoundInstance {
        private final DronCombate d;
        private int callado;

        Bucle(DronCombate d) {
            super(ModSonidos.DRON_VUELO.get(), SoundSource.NEUTRAL, d.getRandom());
            this.d = d;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and fades in through tick().
            this.volume = 0.001f;
            seguir();
        }

        // Arranca a volumen casi nulo: que no se descarte por silencioso.
        @Override
        public boolean canStartSilent() {
            return true;
        }

        private void seguir() {
            this.x = d.getX();
            this.y = d.getY();
            this.z = d.getZ();
        }

        @Override
        public void tick() {
            // Stops when the drone is removed or the client changes level, so a loop never
            // outlives its world.
            if (d.isRemoved() || d.level() != Minecraft.getInstance().level) {
                stop();
                BUCLES.remove(d, this);
                return;
            }
            boolean vuela = d.estado() == EstadoDron.VUELO;
            // Fuera de vuelo el volumen baja más rápido de lo que sube.
            this.volume = Mth.lerp(vuela ? 0.05f : 0.12f, volume, vuela ? VOLUMEN : 0f);
            seguir();
            // Counts consecutive quiet ticks outside flight; it stops after the sixth, and any
            // louder or flying tick resets the count.
            callado = volume < 1.5e-2f && !vuela ? callado + 1 : 0;
            if (callado > 5) {
                stop();
                BUCLES.remove(d, this);
            }
        }
    }
}
