package com.velnevex.celestech.cliente.colapsador;

import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colapsador.EstadoColapsador;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sonido en bucle del colapsador mientras funciona, con rampa de volumen según el estado.
 */
public final class SonidosColapsador {

    /** Volumen máximo del bucle. */
    static final float VOLUMEN = 0.4f;

    /** Un bucle por colapsador. */
    private static final Map<ColapsadorBE, Bucle> BUCLES = new MapaDeMaquinas<>();

    private SonidosColapsador() {}

    /** Desde el tick del block entity: arranca el bucle si funciona y no hay uno sonando. */
    public static void tick(ColapsadorBE c) {
        if (c.estado() != EstadoColapsador.FUNCIONANDO) return;
        Bucle actual = BUCLES.get(c);
        // Only replaced if the previous one has stopped, so sounds do not stack up.
        if (actual != null && !actual.isStopped()) return;
        Bucle b = new Bucle(c);
        BUCLES.put(c, b);
        Minecraft.getInstance().getSoundManager().play(b);
    }

    private static final class Bucle extends AbstractTickableSoundInstance {

        private final ColapsadorBE c;
        private int callado; // ticks seguidos casi en silencio sin funcionar

        Bucle(ColapsadorBE c) {
            super(ModSonidos.COLAPSADOR_BUCLE.get(),
                    SoundSource.BLOCKS, c.getLevel().random);
            this.c = c;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and ramps up in tick; canStartSilent lets it start playing at
            // that volume.
            this.volume = 0.001f;
            Vec3 p = Vec3.atCenterOf(c.getBlockPos()).add(0, 3, 0); // tres bloques sobre el centro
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
            // Stops immediately if the machine disappears or stops being formed, without a
            // fade-out.
            if (c.isRemoved() || !c.isFormado()) { stop(); return; }
            EstadoColapsador est = c.estado();
            boolean suena = est == EstadoColapsador.FUNCIONANDO;
            // Velocidad de la rampa según el estado
            float paso = suena ? 0.045f : est == EstadoColapsador.COLISION ? 0.40f : 0.06f;
            volume = Mth.lerp(paso, volume,
                    suena ? VOLUMEN * c.volumenOs() : 0f); // escalado por el volumen del OS
            // The counter resets whenever the volume rises or the machine runs again. It stops
            // after 6 consecutive ticks below 0.015.
            callado = volume < 0.015f && !suena ? callado + 1 : 0;
            if (callado > 5) stop(); // más de 5 ticks callado: se detiene el bucle
        }
    }
}
