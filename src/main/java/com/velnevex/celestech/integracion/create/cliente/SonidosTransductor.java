package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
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
 * Sonidos del transductor cinético en el cliente:
 *
 *  • Arranque, apagado y falta de energía, como sonidos cortos al cambiar de estado.
 *  • Bucle continuo mientras gira, con volumen y tono según las RPM.
 *
 * Las transiciones solo suenan si ya había un estado anterior registrado.
 */
public final class SonidosTransductor {

    private static final class Estado {
        /**
         * -1 marks "no previous state"; the first tick only records the state and plays no
         * transition.
         */
        int antes = -1;
        /**
         * Starts far in the past so the first transition is not held back by the 60-tick wait.
         */
        long ultimo = -1000L;
        Bucle bucle;
    }

    /** Estado por instancia de transductor. */
    private static final Map<TransductorCineticoBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private SonidosTransductor() {
    }

    public static void tick(TransductorCineticoBE be) {
        Level level = be.getLevel();
        if (level == null) return;
        // One state per machine instance, created lazily on the first tick.
        Estado e = ESTADOS.computeIfAbsent(be, k -> new Estado());
        long t = level.getGameTime();
        int est = be.estado();
        Vec3 c = Vec3.atCenterOf(be.getBlockPos());

        // Transitions closer than 60 ticks to the last one change the state silently without a
        // sound.
        if (e.antes >= 0 && e.antes != est && t - e.ultimo > 60) { // ~3 s de calma entre toques
            // State 2 is the running state; leaving it plays "no energy" for 1 and "off" for any
            // other state.
            if (est == 2) {
                uno(level, c, ModSonidos.CARGADOR_ENERGIA_ARRANQUE.get(), 0.7f);
            } else if (e.antes == 2) {
                uno(level, c, est == 1 ? ModSonidos.CARGADOR_ENERGIA_SIN_ENERGIA.get()
                        : ModSonidos.CARGADOR_ENERGIA_APAGADO.get(), 0.7f);
            }
            e.ultimo = t;
        }
        // Always updated, even when the wait blocks the sound, so a muted transition is not
        // replayed later.
        e.antes = est;

        // Bucle del giro: arranca al girar y se detiene solo cuando para.
        if (be.girando() && (e.bucle == null || e.bucle.isStopped())) {
            e.bucle = new Bucle(be);
            Minecraft.getInstance().getSoundManager().play(e.bucle);
        }
    }

    private static void uno(Level level, Vec3 p, net.minecraft.sounds.SoundEvent s, float vol) {
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, vol, 1.0f, false);
    }

    /** El giro: pitch y volumen con la raíz de las RPM, y caída suave al pararse. */
    private static final class Bucle extends AbstractTickableSoundInstance {

        private final TransductorCineticoBE be;

        Bucle(TransductorCineticoBE be) {
            super(ModSonidos.CARGADOR_ENERGIA_BUCLE.get(), SoundSource.BLOCKS, be.getLevel().random);
            this.be = be;
            this.looping = true;
            this.delay = 0;
            // Starts near silence and the loop's tick brings it up to the target.
            this.volume = 0.001f; // sube suave
            this.x = be.getBlockPos().getX() + 0.5;
            this.y = be.getBlockPos().getY() + 0.5;
            this.z = be.getBlockPos().getZ() + 0.5;
        }

        @Override
        public boolean canStartSilent() {
            // Lets the loop start while its volume is still almost zero.
            return true;
        }

        @Override
        public void tick() {
            // A removed machine counts as stopped, so its loop fades out and ends.
            boolean suena = !be.isRemoved() && be.girando();
            // Volumen objetivo según la raíz de las RPM.
            float objetivo = suena ? 0.30f + 0.12f * Mth.sqrt(be.rpm() / 256.0f) : 0.0f;
            // Fade-in lento / fade-out algo más rápido.
            volume += (objetivo - volume) * (suena ? 0.08f : 0.12f);
            // Pitch grows with the square root of rpm/256: 0.65 at 0 rpm, 1.4 at 256.
            pitch = 0.65f + 0.75f * Mth.sqrt(be.rpm() / 256.0f);
            // Stops only after the fade brings volume below 0.02, avoiding a sudden cut.
            if (!suena && volume < 0.02f) stop();
        }
    }
}
