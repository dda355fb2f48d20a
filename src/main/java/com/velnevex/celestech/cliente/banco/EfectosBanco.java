package com.velnevex.celestech.cliente.banco;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Lo que el banco se oye: el bucle de carga, que crece con la actividad,
 * el bucle de descarga, arranque/parada, y los arcos sueltos mientras carga.
 *
 * <p>Los bucles se apagan solos si el bloque desaparece o deja de estar
 * formado.</p>
 */
public final class EfectosBanco {

    /**
     * One entry per bank, created on its first tick; it keeps the loops and the previous state
     * between ticks.
     */
    private static final Map<BancoBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private static final class Estado {
        Bucle carga;
        Bucle descarga;
        BancoBE.Estado antes;
        /**
         * Starts far in the past so the first state change after creation can already play a start
         * or stop sound.
         */
        long ultimo = -1_000L;
    }

    private EfectosBanco() {
    }

    public static void tick(BancoBE b) {
        Level level = b.getLevel();
        if (level == null) {
            return;
        }
        Estado e = ESTADOS.computeIfAbsent(b, k -> new Estado());
        BancoBE.Estado est = b.estado();
        Vec3 c = centro(b);
        // los sonidos del banco nacen a media altura de la estructura
        double yMedio = c.y + b.alto() / 2.0;
        long ahora = level.getGameTime();
        float vos = b.volumenOs();

        // arranque / parada, como mucho uno cada 60 ticks para no repetirse
        // si el estado cambia seguido
        if (e.antes != null && e.antes != est && ahora - e.ultimo > 60) {
            if (est == BancoBE.Estado.REPOSO) {
                uno(level, c.x, yMedio, c.z, ModSonidos.BANCO_APAGADO.get(), 0.8F * vos, 1.0F);
            } else if (e.antes == BancoBE.Estado.REPOSO) {
                uno(level, c.x, yMedio, c.z, ModSonidos.BANCO_ARRANQUE.get(), 0.8F * vos,
                        est == BancoBE.Estado.CARGANDO ? 1.0F : 0.85F);
            }
            // Set only when a sound was due, even if the volume was zero, so the 60 tick window
            // still applies.
            e.ultimo = ahora;
        }
        e.antes = est;

        // bucles: siguen la actividad de la máquina y suben de tono con la carga
        float act = LucesBanco.actividad(b);
        // Example: activity 0.5 and volume 1 give a loop target of 0.2 + 0.2 = 0.4.
        float objetivo = (0.2F + 0.4F * act) * vos;
        // Pitch runs from 0.9 empty to 1.1 full.
        float tono = 0.9F + 0.2F * b.carga();
        e.carga = bucle(e.carga, b, ModSonidos.BANCO_BUCLE.get(),
                est == BancoBE.Estado.CARGANDO ? objetivo : 0F, tono, c.x, yMedio, c.z);
        e.descarga = bucle(e.descarga, b, ModSonidos.BANCO_BUCLE_DESCARGA.get(),
                est == BancoBE.Estado.DESCARGANDO ? objetivo : 0F, tono, c.x, yMedio, c.z);

        // arcos sueltos mientras carga: de vez en cuando, más a menudo
        // cuanto mayor es la actividad
        if (vos > 0F && est == BancoBE.Estado.CARGANDO && b.celdasPuestas() > 0
                && level.random.nextFloat() < 0.06F + 0.06F * act) {
            // Picks a random floor for the arc; Math.max keeps nextInt from getting zero when
            // there are no floors.
            double y = b.getBlockPos().getY() + 0.5 + level.random.nextInt(Math.max(1, b.pisos()));
            level.playLocalSound(c.x + (level.random.nextDouble() - 0.5) * 1.6, y + 0.5,
                    c.z + (level.random.nextDouble() - 0.5) * 1.6,
                    ModSonidos.BANCO_ARCO.get(), SoundSource.BLOCKS,
                    (0.2F + 0.3F * act) * vos, 0.9F + level.random.nextFloat() * 0.3F, false);
        }
    }

    private static void uno(Level level, double x, double y, double z, SoundEvent s, float vol, float tono) {
        if (vol <= 0F) {
            return;
        }
        level.playLocalSound(x, y, z, s, SoundSource.BLOCKS, vol, tono, false);
    }

    private static Bucle bucle(Bucle actual, BancoBE b, SoundEvent s, float vol, float tono,
                               double x, double y, double z) {
        // A live loop is only retargeted; a stopped one is dropped and replaced only if the new
        // target is audible.
        if (actual != null && !actual.isStopped()) {
            actual.objetivo(vol, tono);
            return actual;
        }
        // Below this no new loop is started, so idle banks keep no silent sounds playing.
        if (vol < 0.02F) {
            return null;
        }
        Bucle n = new Bucle(b, s, x, y, z);
        n.objetivo(vol, tono);
        // The loop starts near silent and fades in through its own tick.
        Minecraft.getInstance().getSoundManager().play(n);
        return n;
    }

    /**
     * Corner shared by the four blocks behind and to the right of the front; y is the block base,
     * not the middle.
     */
    static Vec3 centro(BancoBE b) {
        Direction atras = b.frente().getOpposite();
        Direction derecha = b.frente().getClockWise();
        return new Vec3(
                b.getBlockPos().getX() + 0.5 + 0.5 * (atras.getStepX() + derecha.getStepX()),
                b.getBlockPos().getY(),
                b.getBlockPos().getZ() + 0.5 + 0.5 * (atras.getStepZ() + derecha.getStepZ()));
    }

    private static final class Bucle extends AbstractTickableSoundInstance {
        private final BancoBE b;
        private float volObj;
        private float tonoObj = 1.0F;
        private int callado;

        Bucle(BancoBE b, SoundEvent s, double px, double py, double pz) {
            super(s, SoundSource.BLOCKS, b.getLevel().random);
            this.b = b;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent so the first ticks fade in instead of clicking.
            this.volume = 0.001F;
            this.x = px;
            this.y = py;
            this.z = pz;
        }

        void objetivo(float vol, float tono) {
            this.volObj = vol;
            this.tonoObj = tono;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (b.isRemoved() || !b.isFormado()) {
                stop();
                return;
            }
            // se acerca al objetivo de forma gradual, sin chasquidos
            this.volume = Mth.lerp(0.08F, this.volume, this.volObj);
            this.pitch = Mth.lerp(0.1F, this.pitch, this.tonoObj);
            // Counts ticks with both the current and the target volume near zero; any sound resets
            // the count.
            callado = (volume < 0.015F && volObj < 0.015F) ? callado + 1 : 0;
            if (callado > 40) {
                stop(); // pasados unos dos segundos callado, se retira
            }
        }
    }
}
