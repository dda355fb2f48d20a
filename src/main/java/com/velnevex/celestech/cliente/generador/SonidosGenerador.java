/*
 * Keeps one looping hum per generator on the client, started from tick once the generator has been
 * on for ENTRADA ticks. A new loop is created only when none is stored or the stored one has
 * stopped. Each Bucle fades its own volume toward VOLUMEN scaled by volumenOs while on, and toward
 * silence while off. It stops itself after a few quiet ticks or when the block is removed or
 * unformed.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Zumbido continuo en bucle por generador, en cliente.
 */
public final class SonidosGenerador {

    // Volumen máximo del bucle.
    static final float VOLUMEN = 0.4F;
    // Ticks encendido antes de arrancar el bucle.
    static final int ENTRADA = 70;

    private static final Map<GeneradorBE, Bucle> BUCLES = new MapaDeMaquinas<>();

    private SonidosGenerador() {
    }

    public static void tick(GeneradorBE g) {
        // El bucle solo arranca tras la entrada y si no hay otro sonando.
        if (!g.encendido() || g.ticksEncendido() < ENTRADA) return;
        Bucle actual = BUCLES.get(g);
        // A stopped loop, whether faded out or unformed, counts as absent, so the hum can restart
        // later.
        if (actual != null && !actual.isStopped()) return;
        Bucle b = new Bucle(g);
        BUCLES.put(g, b);
        Minecraft.getInstance().getSoundManager().play(b);
    }

    private static final class Bucle extends AbstractTickableSoundInstance {
        private final GeneradorBE g;
        private int callado;

        Bucle(GeneradorBE g) {
            super(com.velnevex.celestech.generador.SonidosGenerador.bucle(g.familia()).get(),
                    SoundSource.BLOCKS, g.getLevel().random);
            this.g = g;
            this.looping = true;
            this.delay = 0;
            // Starts near silent to fade in; canStartSilent lets the sound manager play it anyway.
            this.volume = 0.001f;
            // Plays at the block centre, raised by the family's centroY minus half a block.
            Vec3 p = Vec3.atCenterOf(g.getBlockPos()).add(0, g.familia().centroY() - 0.5, 0);
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (g.isRemoved() || !g.isFormado()) {
                stop();
                return;
            }
            boolean suena = g.encendido();
            // Fades in at 3% and out at 6% of the gap per tick; from 0.001 toward 0.4, the first
            // tick gives about 0.013.
            volume = Mth.lerp(suena ? 0.03f : 0.06f, volume, suena ? VOLUMEN * g.volumenOs() : 0f);
            // Counts consecutive quiet ticks while off; any tick that is on or louder resets it,
            // so the loop stops on the sixth.
            callado = volume < 0.015f && !suena ? callado + 1 : 0;
            if (callado > 5) stop();
        }
    }
}
