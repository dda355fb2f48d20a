/*
 * Plays the air intake's client sounds: a one-shot start or stop sound each time trabaja() changes
 * between ticks, and a looping sound that fades toward a target volume. tick keeps one Estado per
 * machine in ESTADOS, holding the last working state and the current loop. A loop that has faded
 * out stops itself, and the next tick on which the machine works creates a new one.
 */
package com.velnevex.celestech.cliente.aire;

import com.velnevex.celestech.aire.TomaAireBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sonidos de la {@link TomaAireBE} en el cliente: arranque, apagado y
 * bucle mientras trabaja.
 */
public final class SonidosToma {

    private static final Map<TomaAireBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private static final class Estado {
        /**
         * Null until the first tick, so no start or stop sound plays for a machine that is already
         * running when first seen.
         */
        Boolean antes;
        Bucle bucle;
    }

    private SonidosToma() {}

    public static void tick(TomaAireBE t) {
        Level level = t.getLevel();
        if (level == null) return;
        Estado e = ESTADOS.computeIfAbsent(t, k -> new Estado());

        boolean trabaja = t.trabaja();
        Vec3 c = Vec3.atCenterOf(t.getBlockPos());

        if (e.antes != null && e.antes != trabaja) {
            uno(level, c, trabaja ? ModSonidos.TOMA_AIRE_ARRANQUE.get() : ModSonidos.TOMA_AIRE_APAGADO.get(), 0.8F);
        }
        e.antes = trabaja;

        // A live loop only has its target changed; a new loop is made only while working and when
        // there is no loop or the old one has stopped.
        if (e.bucle != null && !e.bucle.isStopped()) {
            e.bucle.objetivo(trabaja ? 0.4F : 0F);
        } else if (trabaja) {
            e.bucle = new Bucle(t, c);
            e.bucle.objetivo(0.4F);
            Minecraft.getInstance().getSoundManager().play(e.bucle);
        }
    }

    private static void uno(Level level, Vec3 p, SoundEvent s, float vol) {
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, vol, 1F, false);
    }

    private static final class Bucle extends AbstractTickableSoundInstance {
        private final TomaAireBE t;
        private float objetivo;
        private int callado;

        Bucle(TomaAireBE t, Vec3 p) {
            super(ModSonidos.TOMA_AIRE_BUCLE.get(), SoundSource.BLOCKS, t.getLevel().random);
            this.t = t;
            this.looping = true;
            this.delay = 0;
            // The loop starts nearly silent and fades in from tick().
            this.volume = 0.001F;
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        void objetivo(float v) {
            objetivo = v;
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound manager start the loop even though its starting volume is almost
            // zero.
            return true;
        }

        @Override
        public void tick() {
            // The loop stops as soon as the block entity is removed.
            if (t.isRemoved()) { stop(); return; }
            // Each tick moves the volume 6% of the way toward the target while fading in, and 10%
            // while fading out.
            volume = Mth.lerp(objetivo > 0 ? 0.06F : 0.10F, volume, objetivo);
            callado = (volume < 0.015F && objetivo <= 0) ? callado + 1 : 0;
            // The loop stops once the volume has stayed below 0.015 with a zero target for six
            // ticks in a row.
            if (callado > 5) stop();
        }
    }
}
