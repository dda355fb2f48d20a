/*
 * Client-side sound state for fluid machines, advanced by calling tick once per machine and tick.
 * Per-machine state lives in two maps keyed by the block entity. The criogenizador plays one-shot
 * sounds when its visual state changes, keeps a loop going through BucleSonoro while FUNCIONANDO,
 * and vents periodically. The centrifugadora ramps a speed from 0 to 1 and drives a Giro instance
 * that eases toward the volume and pitch derived from it. Every volume is multiplied by the
 * machine's volume scale.
 */
package com.velnevex.celestech.cliente.criogenia;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Estado sonoro de la familia de fluidos:
 *  criogenizador con ciclo ARRANQUE→BUCLE→APAGADO + venteos periódicos;
 *  centrifugadora con arranque/apagado y giro por rampa de velocidad. Todo escalado por el volumen de la máquina. */
public final class SonidosFluidos {

    /**
     * One loop per criogenizador, created and updated by BucleSonoro.mantener.
     */
    private static final Map<MaquinaFluidosBE, BucleSonoro<MaquinaFluidosBE>> BUCLE_CRIO = new MapaDeMaquinas<>();
    private static final Map<MaquinaFluidosBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    /**
     * Shared by both machine types; for the centrifugadora, antes only marks whether the machine
     * has been seen before.
     */
    private static final class Estado {
        EstadoProcesado antes;        // ciclo (criogenizador)
        float velocidad;              // rampa 0..1 (centrifugadora)
        boolean activa;
        Giro giro;
    }

    private SonidosFluidos() { }

    public static void tick(MaquinaFluidosBE m) {
        Level level = m.getLevel();
        if (level == null) return;
        Estado e = ESTADOS.computeIfAbsent(m, k -> new Estado());
        // Sounds play half a block above the block's center.
        Vec3 c = Vec3.atCenterOf(m.getBlockPos()).add(0, 0.5, 0);
        float esc = m.estadoOs().escalaVolumen();

        if (m instanceof CriogenizadorBE) {
            // A null antes means the first tick, so a machine already running when first seen
            // plays no start or stop sound.
            if (e.antes != null && e.antes != m.visual) {
                if (m.visual == EstadoProcesado.ARRANQUE) uno(level, c, ModSonidos.CRIOGENIZADOR_ARRANQUE.get(), 0.8f * esc);
                else if (m.visual == EstadoProcesado.APAGADO) uno(level, c, ModSonidos.CRIOGENIZADOR_APAGADO.get(), 0.8f * esc);
            }
            e.antes = m.visual;
            BucleSonoro.mantener(BUCLE_CRIO, m, ModSonidos.CRIOGENIZADOR_BUCLE.get(), 0.4f, c,
                    x -> x.visual == EstadoProcesado.FUNCIONANDO && x.estadoOs().escalaVolumen() > 0, 0.05f, 0.08f);
            // venteo periódico en estado 6, desfasado por posición entre máquinas
            if (m.estado() == 6 && level.getGameTime() % 50 == (m.getBlockPos().hashCode() % 7 + 7))
                uno(level, c, ModSonidos.CRIOGENIZADOR_VENTEO.get(), 0.7f * esc);
        } else if (m instanceof CentrifugadoraBE) {
            // With the ramp below, going from 0 to 1 takes 120 ticks and dropping from 1 to 0
            // takes 100 ticks.
            boolean activa = m.activaVisual();
            // arranque ~6 s hasta vel. máx, frenado ~5 s al pararse
            e.velocidad = activa ? Math.min(1f, e.velocidad + (1f / 120f)) : Math.max(0f, e.velocidad - 0.01f);
            // On first sight, an already active machine jumps to full speed, skipping the spin-up.
            if (e.antes == null) { e.antes = m.visual; e.activa = activa; if (activa) e.velocidad = 1f; }
            else {
                // The start sound plays only from near standstill; restarting at speed 0.5 is
                // silent.
                if (activa && !e.activa && e.velocidad < 0.05f) uno(level, c, ModSonidos.CENTRIFUGADORA_ARRANQUE.get(), 0.8f * esc);
                // The stop sound plays only when it was spinning above half speed.
                if (!activa && e.activa && e.velocidad > 0.5f) uno(level, c, ModSonidos.CENTRIFUGADORA_APAGADO.get(), 0.8f * esc);
                e.activa = activa;
            }
            float v = e.velocidad;
            // Volume peaks once v reaches 0.5; for example v = 0.25 gives 0.45 × 0.5 = 0.225 ×
            // esc.
            float vol = 0.45f * Mth.clamp(v * 2f, 0f, 1f) * esc;
            // Pitch runs from 0.7 at rest to 1.3 at full speed.
            float tono = 0.7f + 0.6f * v; // el tono sube con la velocidad
            // A new instance starts only once the target volume exceeds 0.02; otherwise the live
            // one is retargeted.
            if (e.giro == null || e.giro.isStopped()) {
                if (vol > 0.02f) { e.giro = new Giro(m, ModSonidos.CENTRIFUGADORA_BUCLE.get(), c); e.giro.objetivo(vol, tono); Minecraft.getInstance().getSoundManager().play(e.giro); }
            } else e.giro.objetivo(vol, tono);
        }
    }

    private static void uno(Level level, Vec3 p, SoundEvent s, float vol) {
        // A volume scale of zero skips the sound entirely.
        if (vol <= 0) return;
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, vol, 1.0f, false);
    }

    /** Bucle que sigue la velocidad de la centrifugadora; nace casi mudo y se acerca suave a su objetivo;
     *  se para si la máquina desaparece o deja de estar formada, o tras un rato en silencio. */
    private static final class Giro extends AbstractTickableSoundInstance {
        private final MaquinaFluidosBE m;
        private float volObj;
        private float tonoObj = 1f;
        /**
         * Count of consecutive ticks with both current and target volume below 0.012.
         */
        private int callado;

        Giro(MaquinaFluidosBE m, SoundEvent s, Vec3 p) {
            super(s, SoundSource.BLOCKS, m.getLevel().random);
            this.m = m;
            this.looping = true;
            this.delay = 0;
            // Starts near mute and rises through tick's lerp, which canStartSilent allows.
            this.volume = 0.001f;
            this.x = p.x; this.y = p.y; this.z = p.z;
        }
        void objetivo(float vol, float tono) { this.volObj = vol; this.tonoObj = tono; }
        @Override public boolean canStartSilent() { return true; }
        @Override public void tick() {
            if (m.isRemoved() || !m.isFormado()) { stop(); return; }
            // Each tick closes 20% of the gap; from 0.001 toward 0.45 the first tick gives about
            // 0.091.
            volume = Mth.lerp(0.2f, volume, volObj);
            pitch = Mth.lerp(0.2f, pitch, tonoObj);
            callado = (volume < 0.012f && volObj < 0.012f) ? callado + 1 : 0;
            // Stops after 26 quiet ticks in a row.
            if (callado > 25) stop();
        }
    }
}
