package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.Punteria;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Los sonidos del cañón.
 *
 * El CONSTANTE son dos loops, el retumbe grave del servo y el zumbido del
 * motor, que suenan mientras la torreta se mueve; su volumen y tono siguen la
 * rapidez del giro y se callan solos cuando se detiene.
 *
 * El ARRANQUE suena cuando la torreta pasa de estar quieta a moverse.
 *
 * El TOPE suena cuando la torreta se detiene tras haberse movido rápido; más
 * fuerte cuanto mayor fue la rapidez alcanzada.
 */
public final class SonidosCanon {
    private SonidosCanon() {}

    private static final class Estado {
        Bucle retumbe;
        Bucle zumbido;
        /**
         * Starts well above the 0.4 threshold so the first movement plays the start sound.
         */
        float parado = 10F;
        float enMarcha;
        float pico;
    }

    private static final Map<CanonBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    /** La rapidez del servo, normalizada: la mayor entre la del giro y la de
     *  la elevación. */
    static float rapidez(CanonBE c) {
        Punteria p = c.visual.punteria;
        return Math.max(Math.abs(p.velGiro) / 9.0F,
                Math.abs(p.velElevacion) / 6.0F);
    }

    public static void tick(CanonBE c) {
        // Only runs once the cannon is formed and has drawn at least one frame.
        if (c.getLevel() == null || !c.isFormado() || c.visual.ultimoFotograma == 0L) return;
        Estado e = ESTADOS.computeIfAbsent(c, k -> new Estado());
        float s = rapidez(c);
        Minecraft mc = Minecraft.getInstance();

        // Con s == 0 los dos loops se paran solos (su volumen se va a 0).
        if (s > 0.02F) {
            if (e.retumbe == null || e.retumbe.isStopped())
                mc.getSoundManager().play(e.retumbe = new Bucle(c, ModSonidos.CANON_SERVO.get(), true));
            if (e.zumbido == null || e.zumbido.isStopped())
                mc.getSoundManager().play(e.zumbido = new Bucle(c, ModSonidos.CANON_MOTOR.get(), false));
        }

        // Start thresholds (0.06) and stop thresholds (0.03) differ, so small wobbles between them
        // trigger neither sound.
        if (s > 0.06F && e.parado > 0.4F)
            golpe(c, ModSonidos.CANON_ARRANQUE.get(), 0.55F, 0.97F);

        // The stop sound needs 0.8 of movement time, meaning more than 16 ticks at 0.05 per tick.
        if (s < 0.03F && e.enMarcha > 0.8F && e.pico > 0.15F)
            golpe(c, ModSonidos.CANON_TOPE.get(), 0.45F + 0.35F * Math.min(1F, e.pico), 0.97F);

        // The counters are updated after the sound checks, so the checks see the state from before
        // this tick.
        if (s > 0.06F) {
            e.enMarcha += 0.05F;
            e.parado = 0F;
            e.pico = Math.max(e.pico, s);
        } else if (s < 0.03F) {
            e.parado += 0.05F;
            e.enMarcha = 0F;
            e.pico = 0F;
        }
    }

    /** Un golpe breve en la torreta, con una pizca de variación de tono para
     *  que no suene exactamente igual cada vez. */
    private static void golpe(CanonBE c, SoundEvent sonido, float volumen, float tono) {
        Vec3 p = c.enTorreta(c.visual.punteria.giro, 0F, 40F, 16F);
        // The position is computed before the volume check, but nothing plays at zero volume.
        if (c.volumenOs() <= 0F) return;
        c.getLevel().playLocalSound(p.x, p.y, p.z, sonido, SoundSource.BLOCKS,
                volumen * c.volumenOs(), tono + c.getLevel().random.nextFloat() * 0.06F, false);
    }

    /** Un loop que sigue a la torreta del cañón, con volumen y tono según la
     *  rapidez del servo. */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final CanonBE canon;
        private final boolean grave;
        private int callado;

        Bucle(CanonBE canon, SoundEvent sonido, boolean grave) {
            super(sonido, SoundSource.BLOCKS, canon.getLevel().random);
            this.canon = canon;
            this.grave = grave;
            this.looping = true;
            // Starting at a tiny volume, and allowing a silent start, lets the sound system accept
            // the loop before tick raises the volume.
            this.delay = 0;
            this.volume = 0.01F;
            seguir();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        private void seguir() {
            Vec3 p = canon.enTorreta(canon.visual.punteria.giro, 0F, 44F, 16F);
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
        }

        @Override
        public void tick() {
            if (canon.isRemoved() || !canon.isFormado()) {
                stop();
                return;
            }
            Punteria pu = canon.visual.punteria;
            float s = Math.min(1F, SonidosCanon.rapidez(canon));
            // La carga sale de la aceleración, no de la velocidad.
            float carga = Math.min(1F, (Math.abs(pu.acelGiro) + Math.abs(pu.acelElevacion)) / 10F);
            // El grave sube más con la rapidez; el zumbido queda más bajo y
            // suma la carga.
            float objetivo = s < 0.015F ? 0F
                    : grave ? 0.25F + 0.75F * s
                    : 0.15F + 0.5F * s + 0.2F * carga;
            // Volume moves a quarter of the way to the target each tick, which smooths changes in
            // speed.
            volume = Mth.lerp(0.25F, volume, objetivo * canon.volumenOs());
            // El tono sube con la rapidez: de 0.8 a 1.15 en el grave; el
            // zumbido además sube con la carga.
            pitch = grave ? 0.8F + 0.35F * s : 0.8F + 0.4F * s + 0.1F * carga;
            seguir();
            // Un loop que lleva más de 30 ticks casi callado se detiene.
            if (volume < 0.02F) callado++; else callado = 0;
            // After 30 near-silent ticks the loop stops; tick in SonidosCanon creates a new one
            // when movement resumes.
            if (callado > 30) stop();
        }
    }
}
