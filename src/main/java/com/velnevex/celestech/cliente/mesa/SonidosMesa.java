package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.implantes.mesa.EstadoMesa;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Sonido de la Mesa en cliente. Como el render, mira el estado sincronizado, reacciona a las transiciones y lleva
 * en bucle continuo los motores de los brazos, el láser y el plato.
 */
public final class SonidosMesa {

    private SonidosMesa() {
    }

    private static final class Estado {
        Bucle servoI;
        Bucle servoD;
        Bucle laser;
        Bucle plato;
        EstadoMesa estadoAntes;
        /**
         * Starts above 0.4 so that a mesa already inside its first 0.4 s after finishing still
         * plays the fit sound on the first tick.
         */
        float tFinAntes = 100;
        boolean agarraba;
        boolean inAbierta;
        boolean outAbierta;
    }

    /** Estado de sonido por mesa. */
    private static final Map<MesaImplantesBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    /** Un tick de sonido: transiciones de estado, motores y fin de receta. */
    public static void tick(MesaImplantesBE m) {
        Level level = m.getLevel();
        if (level == null) {
            return;
        }
        // Each mesa keeps its own state, so edge detection does not mix up different machines.
        Estado e = ESTADOS.computeIfAbsent(m, k -> new Estado());
        VisualMesa vis = VisualMesa.de(m);
        float t = RelojAnimacion.segundos(level.getGameTime(), 0f);
        EstadoMesa estado = m.estado();
        boolean marcha = estado != EstadoMesa.REPOSO;
        boolean fabricando = m.fabricando() && estado == EstadoMesa.FUNCIONANDO;
        float p = fabricando ? m.progresoVivo(0f) : 0f;

        double cx = m.getBlockPos().getX() + 0.5;
        double cy = m.getBlockPos().getY() + 1.3;
        double cz = m.getBlockPos().getZ() + 0.5;

        // Encendido y apagado: solo al cambiar de estado.
        if (e.estadoAntes != null && e.estadoAntes != estado) {
            if (estado == EstadoMesa.ARRANCANDO) {
                uno(level, cx, cy, cz, ModSonidos.MESA_ENCENDIDO.get(), 0.8f, 1.0f);
            } else if (estado == EstadoMesa.APAGANDO) {
                uno(level, cx, cy, cz, ModSonidos.MESA_APAGADO.get(), 0.8f, 1.0f);
            }
        }
        e.estadoAntes = estado;

        // Motores: un bucle por brazo, con la velocidad máxima entre sus cuatro articulaciones.
        double vi = 0; double vd = 0;
        // Indices 0 and 1 are the left and right arms, matching articulacionDe in LucesMesa.
        for (int a = 0; a < 4; a++) {
            vi = Math.max(vi, Math.abs(vis.fisica.velocidad(0, a)));
            vd = Math.max(vd, Math.abs(vis.fisica.velocidad(1, a)));
        }
        servo(level, m, e, true, cx, cy, cz, (float) vi);
        servo(level, m, e, false, cx, cy, cz, (float) vd);
        // Vapor mientras el láser está activo.
        if (vis.laser > 0.4 && level.random.nextInt(4) == 0) {
            level.addParticle(
                    ModParticulas.de(ModParticulas.VAPOR, 9077114, 0.35f + level.random.nextFloat() * 0.2f),
                    cx + (level.random.nextFloat() - 0.5f) * 0.12,
                    m.getBlockPos().getY() + 1.3,
                    cz + (level.random.nextFloat() - 0.5f) * 0.12,
                    0, 0.012, 0);
        }

        // Láser y plato: bucles con volumen y tono que siguen su objetivo.
        e.laser = bucle(e.laser, level, m, ModSonidos.MESA_LASER.get(), (float) vis.laser * 0.55f, 0.95f + 0.1f * (float) vis.laser, cx, cy, cz);
        // El plato sube al arrancar (2 s), suena fijo en marcha y baja al apagar (3 s).
        float plato = marcha ? 0.30f * Mth.clamp(estado == EstadoMesa.ARRANCANDO ? m.segundosEnEstado(t) / 2.0f
                : estado == EstadoMesa.APAGANDO ? 1f - m.segundosEnEstado(t) / 3.0f : 1f, 0f, 1f) : 0f;
        e.plato = bucle(e.plato, level, m, ModSonidos.MESA_PLATO.get(), plato, 0.9f + 0.2f * Mth.clamp(plato / 0.3f, 0f, 1f), cx, cy, cz);

        // Agarre y compuertas: un sonido en cada transición.
        boolean agarra = vis.agarre > 0.5;
        // A 0.5 threshold on the smoothed values means exactly one sound per crossing, and none
        // while a value stays near one end.
        if (agarra != e.agarraba) {
            uno(level, cx, cy, cz, ModSonidos.MESA_AGARRE.get(), 0.7f, agarra ? 1.0f : 0.8f);
        }
        e.agarraba = agarra;
        boolean inAbierta = vis.compIn > 0.5;
        boolean outAbierta = vis.compOut > 0.5;
        if (inAbierta != e.inAbierta) {
            uno(level, cx, cy, cz, ModSonidos.MESA_COMPUERTA.get(), 0.5f, inAbierta ? 1.0f : 0.95f);
        }
        if (outAbierta != e.outAbierta) {
            uno(level, cx, cy, cz, ModSonidos.MESA_COMPUERTA.get(), 0.5f, outAbierta ? 1.0f : 0.95f);
        }
        e.inAbierta = inAbierta;
        e.outAbierta = outAbierta;

        // Fin de receta: el implante se encaja al entrar en los primeros 0,4 s tras terminar.
        float tFin = m.segundosDesdeTerminar(t);
        // Fires only on the tick where tFin drops from above 0.4 into 0..0.4, so it plays once per
        // finish.
        if (e.tFinAntes > 0.4f && tFin >= 0f && tFin < 0.4f) {
            uno(level, cx, cy, cz, ModSonidos.MESA_ENCAJE.get(), 0.8f, 1.0f);
        }
        e.tFinAntes = tFin;

        // Sin energía: pitido lento cada ~5s.
        if (m.fabricando() && m.pausa() == 1 && level.getGameTime() % 100 == 0) {
            uno(level, cx, cy, cz, ModSonidos.MESA_SIN_ENERGIA.get(), 0.5f, 1.0f);
        }
    }

    /** Motor de un brazo entero (un solo bucle para todas sus articulaciones). */
    private static void servo(Level level, MesaImplantesBE m, Estado e, boolean izq, double cx, double cy, double cz, float velocidad) {
        // Volumen y tono suben con la velocidad; el brazo quieto no suena.
        float v = Mth.clamp(velocidad / 70f, 0f, 1f);
        // Quadratic curve: at half of full speed (35) the volume is 0.55*0.25, about 0.14; from 70
        // upward it is 0.55.
        float vol = 0.55f * v * v;
        // The two arms are given different base pitches so that they sound apart.
        float tono = (izq ? 0.9f : 1.05f) + 0.55f * Mth.clamp(velocidad / 140f, 0f, 1f);
        if (izq) {
            e.servoI = bucle(e.servoI, level, m, ModSonidos.MESA_SERVO.get(), vol, tono, cx - 0.2, cy, cz);
        } else {
            e.servoD = bucle(e.servoD, level, m, ModSonidos.MESA_SERVO.get(), vol, tono, cx + 0.2, cy, cz);
        }
    }

    private static void uno(Level level, double x, double y, double z, net.minecraft.sounds.SoundEvent sonido, float volumen, float tono) {
        level.playLocalSound(x, y, z, sonido, SoundSource.BLOCKS, volumen, tono, false);
    }

    /** Actualiza el objetivo del bucle si sigue sonando; si no, lo crea cuando el volumen llega a 0,02. */
    private static Bucle bucle(Bucle actual, Level level, MesaImplantesBE m,
                               net.minecraft.sounds.SoundEvent sonido, float volumen, float tono,
                               double x, double y, double z) {
        // A live loop just gets its new target and keeps fading toward it, without starting again.
        if (actual != null && !actual.isStopped()) {
            actual.objetivo(volumen, tono);
            return actual;
        }
        // Below this level no new loop is created; an already running loop fades out and stops by
        // itself.
        if (volumen < 0.02f) {
            return null; // nada que sonar
        }
        Bucle b = new Bucle(m, sonido, x, y, z);
        b.objetivo(volumen, tono);
        Minecraft.getInstance().getSoundManager().play(b);
        return b;
    }

    private static final class Bucle extends AbstractTickableSoundInstance {
        private final MesaImplantesBE mesa;
        private float volObj;
        private float tonoObj = 1.0f;
        private int callado;

        Bucle(MesaImplantesBE mesa, SoundEvent sonido, double px, double py, double pz) {
            super(sonido, SoundSource.BLOCKS, mesa.getLevel().random);
            this.mesa = mesa;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and rises through tick(), so it does not click on.
            this.volume = 0.001f;
            this.x = px;
            this.y = py;
            this.z = pz;
        }

        void objetivo(float volumen, float tono) {
            this.volObj = volumen;
            this.tonoObj = tono;
        }

        @Override
        public boolean canStartSilent() {
            // Needed because the loop starts almost silent; otherwise it might never start.
            return true;
        }

        @Override
        public void tick() {
            // A broken or unformed machine cuts all of its loops off at once.
            if (mesa.isRemoved() || !mesa.isFormado()) {
                stop();
                return;
            }
            volume = Mth.lerp(0.3f, volume, volObj);
            pitch = Mth.lerp(0.25f, pitch, tonoObj);
            // Tras más de 25 ticks callado y con objetivo callado, el bucle se detiene.
            callado = volume < 0.012f && volObj < 0.012f ? callado + 1 : 0;
            if (callado > 25) {
                stop();
            }
        }
    }
}
