package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sonido en bucle del radar mientras analiza, con fundido de entrada y
 * salida.
 */
public final class SonidosRadar {

    /** Arranca el bucle si el radar analiza y no hay uno sonando. */
    public static void tick(RadarBE r) {
        // Only starts loops; stopping is left to Bucle.tick once the radar falls silent.
        if (r.estado() != EstadoRadar.ANALIZANDO) return;
        Bucle actual = BUCLES.get(r);
        // A stopped entry is replaced, so a radar never has two live loops from this map.
        if (actual != null && !actual.isStopped()) return;
        Bucle b = new Bucle(r);
        BUCLES.put(r, b);
        Minecraft.getInstance().getSoundManager().play(b);
    }

    static final float VOLUMEN = 0.4f;

    /** Bucle activo de cada radar. */
    private static final Map<RadarBE, Bucle> BUCLES = new MapaDeMaquinas<>();

    private SonidosRadar() {}

    /** Bucle del radar. Se detiene tras quedar en silencio unos ticks. */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final RadarBE r;
        private int callado;

        Bucle(RadarBE r) {
            super(ModSonidos.RADAR_BUCLE.get(), SoundSource.BLOCKS,
                    r.getLevel().random);
            this.r = r;
            this.looping = true;
            this.delay = 0;
            // Starts near silence and fades in; a volume of exactly 0 could be treated as
            // inaudible by the sound engine.
            this.volume = 0.001f;
            // Sound source sits two blocks above the radar block's centre.
            Vec3 p = Vec3.atCenterOf(r.getBlockPos()).add(0, 2.0, 0);
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        @Override
        public boolean canStartSilent() {
            return true; // arranca casi en silencio y sube con el fundido
        }

        @Override
        public void tick() {
            // A removed or unformed radar stops the loop immediately, without fading.
            if (this.r.isRemoved() || !this.r.isFormado()) {
                this.stop();
                return;
            }
            // Fundido suave hacia el volumen objetivo (o hacia 0 si no suena).
            boolean suena = this.r.estado() == EstadoRadar.ANALIZANDO
                    && this.r.pausa() == 0;
            // Fades in at 4.5% per tick and out slightly faster at 6%; the target scales with the
            // OS volume setting.
            this.volume = Mth.lerp(
                    suena ? 0.045f : 0.06f,
                    this.volume,
                    suena ? VOLUMEN * this.r.volumenOs() : 0f);
            // Stops only after more than 5 consecutive quiet ticks below 0.015, so a brief pause
            // does not cut the loop.
            this.callado = this.volume < 0.015f && !suena ? this.callado + 1 : 0;
            if (this.callado > 5) {
                this.stop();
            }
        }
    }
}
