package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sonidos del cargador en el cliente, deducidos por cambios del estado
 * sincronizado: toques por cambio de fase, uno por sonda al salir, uno
 * al llenarse cada ítem, y bucles vía BucleSonoro (energía y cuerpo).
 */
public final class SonidosCargador {

    /**
     * One loop per machine for operation and another for the body, so the two sounds start and
     * stop independently.
     */
    private static final Map<CargadorBE, BucleSonoro<CargadorBE>> BUCLE =
            new MapaDeMaquinas<>();
    private static final Map<CargadorBE, BucleSonoro<CargadorBE>> CUERPO =
            new MapaDeMaquinas<>();

    private SonidosCargador() {}

    /**
     * Last seen state per machine; sounds fire on changes against it, not on absolute values.
     */
    private static final class Estado {
        CargadorBE.Fase antes;
        long desde;
        final boolean[] ocupado = new boolean[4];
        final boolean[] sonda = new boolean[4];
        final boolean[] lista = new boolean[4];
    }
    private static final Map<CargadorBE, Estado> ESTADOS =
            new MapaDeMaquinas<>();

    public static void tick(CargadorBE c) {
        Level level = c.getLevel();
        if (level == null) return;
        Estado e = ESTADOS.computeIfAbsent(c, k -> new Estado());
        long t = level.getGameTime();
        CargadorBE.Fase fase = c.fase();
        Vec3 p = Vec3.atCenterOf(c.getBlockPos());
        // The first tick only records state, so loading chunks or reconnecting does not set off
        // every sound at once.
        boolean primera = e.antes == null;

        if (!primera && fase != e.antes) {
            if (fase == CargadorBE.Fase.ARRANCANDO) {
                uno(level, p, ModSonidos.CARGADOR_ENERGIA_ARRANQUE.get(), 0.8f);
                // Clearing lets each probe sound again on the next start-up.
                Arrays.fill(e.sonda, false); // re-engancha el toque de cada sonda
            } else if (fase == CargadorBE.Fase.APAGANDO) {
                uno(level, p,
                        ModSonidos.CARGADOR_ENERGIA_SONDAS_RECOGEN.get(), 0.7f);
                uno(level, p, ModSonidos.CARGADOR_ENERGIA_APAGADO.get(), 0.8f);
            }
        }
        // Elapsed time is counted from when this client saw the phase change.
        if (fase != e.antes) e.desde = t;
        e.antes = fase;

        for (int i = 0; i < 4; i++) {
            float carga = c.cargaDelItem(i);
            boolean hay = carga >= 0f;
            if (primera) {
                // Present items start with their probe marked as sounded, so existing probes stay
                // silent.
                e.sonda[i] = hay;
                e.lista[i] = carga >= 0.999f;
            } else {
                // Al arrancar, la sonda i suena a los 8+5×i ticks.
                if (fase == CargadorBE.Fase.ARRANCANDO && hay && !e.sonda[i]
                        && t - e.desde >= 8 + 5 * i) {
                    e.sonda[i] = true;
                    uno(level, p, ModSonidos.CARGADOR_ENERGIA_SONDA.get(), 0.6f);
                }
                // Ítem insertado con la máquina funcionando: su sonda
                // sale directamente y suena una sola vez.
                if (hay && !e.ocupado[i]
                        && fase == CargadorBE.Fase.FUNCIONANDO
                        && !e.sonda[i]) {
                    e.sonda[i] = true;
                    uno(level, p, ModSonidos.CARGADOR_ENERGIA_SONDA.get(), 0.6f);
                }
                // Removing the item re-arms its probe sound.
                if (!hay) e.sonda[i] = false;
                // Aviso de carga completa solo al llegar a tope; 0,999
                // en vez de 1.0 por los decimales de la carga.
                boolean llena = carga >= 0.999f;
                if (llena && !e.lista[i])
                    uno(level, p,
                            ModSonidos.CARGADOR_ENERGIA_LISTO.get(), 0.7f);
                // The flag follows the current charge, so draining below full and refilling sounds
                // again.
                e.lista[i] = llena;
            }
            e.ocupado[i] = hay;
        }

        Vec3 centro = p.add(0, 0.3, 0);
        BucleSonoro.mantener(BUCLE, c,
                ModSonidos.CARGADOR_ENERGIA_BUCLE.get(), 0.4f, centro,
                x -> x.fase() == CargadorBE.Fase.FUNCIONANDO, 0.04f, 0.07f);
        BucleSonoro.mantener(CUERPO, c,
                ModSonidos.CARGADOR_ENERGIA_CUERPO.get(), 0.35f, centro,
                x -> x.estadoCuerpo() == 1,
                0.05f, 0.08f);
    }

    private static void uno(Level level, Vec3 p, SoundEvent s, float vol) {
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, vol, 1.0f, false);
    }
}
