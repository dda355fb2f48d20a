package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.supernova.EstadoCamara;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Bucles de sonido de la cámara: el zumbido de carga y el de compresión, uno
 * por cámara y tipo. Cada bucle sigue el estado de la cámara y se para solo
 * cuando queda en silencio o la cámara deja de estar formada.
 */
public final class SonidosSupernova {

    static final float VOL_MIN = 0.1F;
    static final float VOL_MAX = 0.6F;
    static final float VOL_ZUMBIDO = 0.45F;
    /** Ticks de carga antes de que el zumbido empiece a sonar. */
    static final int ENTRADA_ZUMBIDO = 80;

    private enum Tipo { ZUMBIDO, COMPRESION }

    private static final Map<CamaraSupernovaBE, Bucle[]> BUCLES = new MapaDeMaquinas<>();

    private SonidosSupernova() {}

    public static void tick(CamaraSupernovaBE c) {
        EstadoCamara e = c.estado();
        // One two-slot array per chamber, indexed by Tipo ordinal. Adding a constant to Tipo means
        // this array size has to grow with it.
        Bucle[] b = BUCLES.computeIfAbsent(c, k -> new Bucle[2]);
        if (e == EstadoCamara.CARGANDO)
            arrancar(b, c, Tipo.ZUMBIDO, ModSonidos.SUPERNOVA_ZUMBIDO.get());
        if (e == EstadoCamara.SELLANDO || e == EstadoCamara.COLAPSO)
            arrancar(b, c, Tipo.COMPRESION, ModSonidos.SUPERNOVA_COLAPSO.get());
    }

    private static void arrancar(Bucle[] b, CamaraSupernovaBE c, Tipo t, SoundEvent evento) {
        Bucle actual = b[t.ordinal()];
        // A loop that is still playing is kept, so calling this every tick never stacks duplicate
        // sounds. A stopped loop is replaced by a fresh instance.
        if (actual != null && !actual.isStopped()) return;
        Minecraft.getInstance().getSoundManager().play(
                b[t.ordinal()] = new Bucle(c, evento, t));
    }

    /** Bucle que sigue el estado de la cámara y se para solo. */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final CamaraSupernovaBE c;
        private final Tipo tipo;
        private int callado;

        Bucle(CamaraSupernovaBE c, SoundEvent evento, Tipo tipo) {
            super(evento, SoundSource.BLOCKS, c.getLevel().random);
            this.c = c;
            this.tipo = tipo;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and fades in through the lerp in tick(). canStartSilent lets
            // the sound manager accept it at this volume.
            this.volume = 0.001F;
            Vec3 p = EfectosSupernova.centro(c);
            this.x = p.x; this.y = p.y; this.z = p.z;
        }

        @Override
        public boolean canStartSilent() { return true; }

        @Override
        public void tick() {
            if (c.isRemoved() || !c.isFormado()) { stop(); return; }
            EstadoCamara e = c.estado();
            float objetivo;
            float paso;
            if (tipo == Tipo.ZUMBIDO) {
                // El zumbido solo suena tras ENTRADA_ZUMBIDO ticks de carga.
                boolean suena = e == EstadoCamara.CARGANDO
                        && c.ticksFase(0F) >= ENTRADA_ZUMBIDO;
                objetivo = suena ? VOL_ZUMBIDO : 0F;
                paso = suena ? 0.03F : 0.06F;
                pitch = 1F;
            } else {
                // La compresión crece con la carga; en el estallido se apaga deprisa.
                boolean trabajando = e == EstadoCamara.SELLANDO || e == EstadoCamara.COLAPSO;
                float fuerza = EfectosSupernova.fuerzaCarga(c, 0F);
                objetivo = trabajando ? VOL_MIN + (VOL_MAX - VOL_MIN) * fuerza : 0F;
                // Fade rate per tick: 0.08 while working, 0.45 on ESTALLIDO so it cuts out almost
                // at once, and 0.12 in any other state.
                paso = trabajando ? 0.08F : e == EstadoCamara.ESTALLIDO ? 0.45F : 0.12F;
                // Pitch is 0.92 when fuerza is 0 and 1.12 when fuerza is 1.
                pitch = 0.92F + 0.2F * fuerza;
            }
            objetivo *= c.volumenOs();
            volume = Mth.lerp(paso, volume, objetivo);
            // Sin rastro de volumen y sin nada que pueda volver a pedirlo: fuera.
            boolean debeSonar = objetivo > 0F
                    || (tipo == Tipo.ZUMBIDO && e == EstadoCamara.CARGANDO);
            // The loop stops only after more than 5 consecutive quiet ticks below 0.015. Any tick
            // that wants sound resets the count.
            callado = volume < 0.015F && !debeSonar ? callado + 1 : 0;
            if (callado > 5) stop();
        }
    }
}
