package com.velnevex.celestech.cliente.termoelectrico;

import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Efectos vivos del generador termoeléctrico:
 *
 * <ul>
 *   <li><b>Bucles de sonido:</b> {@code TERMO_BUCLE} (carbón) y {@code TERMO_BUCLE_GAS}
 *       (hidrógeno); solo suena el de la {@link GeneradorTermoBE#fuente()} activa. La
 *       intensidad sigue el nivel de {@link LucesGeneradorTermo#nivel} y la escala de
 *       volumen de {@link GeneradorTermoBE#estadoOs()}.</li>
 *   <li><b>Capa ambiental:</b> brasas, vapor y chispas mientras el generador arde y
 *       está funcionando.</li>
 * </ul>
 *
 * Cada bucle se para por su cuenta (máquina quitada, formación caída o silencio
 * sostenido).
 */
public final class EfectosGeneradorTermo {

    /**
     * One pair of sound loops per generator: slot 0 is the coal loop, slot 1 the gas loop.
     */
    private static final Map<GeneradorTermoBE, Bucle[]> BUCLES = new MapaDeMaquinas<>();

    private EfectosGeneradorTermo() {
    }

    /** @param g generador cuyos efectos se actualizan. */
    public static void tick(GeneradorTermoBE g) {
        Level level = g.getLevel();
        if (level == null) {
            return;
        }
        // Both loops are started whenever the machine is not idle, whatever the source. The loop
        // for the inactive source stays silent and stops itself, so changing source needs no extra
        // work here.
        Bucle[] b = BUCLES.computeIfAbsent(g, k -> new Bucle[2]);
        if (g.estado() != EstadoProcesado.REPOSO) {
            // A stopped loop is replaced, not resumed. Once the sound manager stops an instance it
            // is finished, so a fresh one is created.
            if (b[0] == null || b[0].isStopped()) {
                Minecraft.getInstance().getSoundManager().play(
                        b[0] = new Bucle(g, ModSonidos.TERMO_BUCLE.get(), false));
            }
            if (b[1] == null || b[1].isStopped()) {
                Minecraft.getInstance().getSoundManager().play(
                        b[1] = new Bucle(g, ModSonidos.TERMO_BUCLE_GAS.get(), true));
            }
        }

        // Ambient particles and embers only run while burning and fully running. During start-up
        // and shutdown only the sound ramps.
        if (!g.ardiendo() || g.estado() != EstadoProcesado.FUNCIONANDO) {
            return;
        }
        RandomSource r = level.random;
        // Source 2 is hydrogen. Any other value counts as coal.
        boolean gas = g.fuente() == 2;

        // Brasa suelta: solo sin gas.
        if (!gas && r.nextInt(60) == 0) {
            // The offsets are in the machine's local frame, which enMonitor maps into the world.
            // The ember falls in a band 4 wide, 7 to 9 high, at depth -2.
            Vec3 p = g.enMundo((r.nextFloat() - 0.5f) * 4, 7.0f + r.nextFloat() * 2, -2);
            float esc = g.estadoOs().escalaVolumen();
            // A volume scale of 0 means the machine's OS has muted it, so the ember sound is
            // skipped.
            if (esc > 0f) {
                level.playLocalSound(p.x, p.y, p.z, ModSonidos.TERMO_BRASA.get(),
                        SoundSource.BLOCKS, 0.5f * esc, 0.9f + r.nextFloat() * 0.25f, false);
            }
        }

        // Vapor en lo alto de la chimenea, con las dos fuentes.
        if (r.nextInt(gas ? 3 : 4) == 0) {
            Vec3 p = g.enMundo((r.nextFloat() - 0.5f) * 6, 31.8f, (r.nextFloat() - 0.5f) * 6);
            level.addParticle(ModParticulas.de(ModParticulas.VAPOR,
                            gas ? 0xF2F6FA : 0x6A6E74, gas ? 0.9f : 0.7f),
                    p.x, p.y, p.z, (r.nextFloat() - 0.5) * 0.01, 0.03 + r.nextFloat() * 0.03,
                    (r.nextFloat() - 0.5) * 0.01);
        }
        // Chispas en la parte frontal baja.
        if (r.nextInt(gas ? 9 : 6) == 0) {
            Vec3 p = g.enMundo((r.nextFloat() - 0.5f) * 5, 6.5f + r.nextFloat() * 2, -3);
            level.addParticle(ModParticulas.de(ModParticulas.CHISPA,
                            gas ? 0xBFE6FF : 0xFFB050, 0.05f),
                    p.x, p.y, p.z, (r.nextFloat() - 0.5) * 0.02, 0.02 + r.nextFloat() * 0.03,
                    (r.nextFloat() - 0.5) * 0.02);
        }
    }

    /** Bucle por fuente (carbón/gas); el volumen hace de interruptor. */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final GeneradorTermoBE g;
        private final boolean gas;
        /**
         * Counts consecutive quiet ticks. It resets to 0 as soon as the loop is audible again.
         */
        private int callado;

        Bucle(GeneradorTermoBE g, SoundEvent sonido, boolean gas) {
            // The constructor assumes the level is loaded. tick() checks for a null level before
            // creating a loop.
            super(sonido, SoundSource.BLOCKS, g.getLevel().random);
            this.g = g;
            this.gas = gas;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent so the loop fades in through the lerp instead of cutting in.
            this.volume = 0.01f;
            Vec3 c = g.centro();
            this.x = c.x;
            this.y = c.y;
            this.z = c.z;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Stopping is final; tick() in the outer class will create a new loop if the machine
            // comes back.
            if (g.isRemoved() || !g.isFormado() || g.getLevel() == null) {
                stop();
                return;
            }
            float nivel = LucesGeneradorTermo.nivel(g,
                    RelojAnimacion.segundos(g.getLevel().getGameTime(), 0f));
            // Solo la capa de la fuente elegida suena (la otra se queda en silencio y
            // termina por apagarse sola).
            boolean suena = (g.fuente() == 2) == gas;
            float objetivo = suena ? nivel * 0.5f * g.estadoOs().escalaVolumen() : 0f;
            // Each tick moves 8 % of the way to the target, so a jump from 0 to 0.5 takes about 30
            // ticks to get near it.
            this.volume = Mth.lerp(0.08f, this.volume, objetivo);
            this.pitch = 0.92f + 0.16f * nivel;
            // A loop counts as quiet only when it is almost inaudible and either belongs to the
            // inactive source or the process has faded out.
            callado = (volume < 0.015f && (!suena || nivel < 0.03f)) ? callado + 1 : 0;
            // More than 30 quiet ticks in a row (about 1.5 s) stops the loop. A brief dip does not
            // stop it.
            if (callado > 30) {
                stop();
            }
        }
    }
}
