package com.velnevex.celestech.cliente.bomba;

import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sonidos locales de la bomba de agua, todos en la categoría de bloques: bucle mientras bombea,
 * arranque, apagado o falta de agua, la manguera al aparecer un objetivo y un chapoteo aleatorio
 * en la superficie. Los contadores por bomba viven aquí.
 */
public final class SonidosBomba {

    private SonidosBomba() {}

    // ---- Bucle de la bomba encendida -------------------------------------

    private static final Map<BombaAguaBE, BucleSonoro<BombaAguaBE>> BUCLE = new MapaDeMaquinas<>();

    // ---- Estado previo + contadores por bomba -----------------------------

    private static final Map<BombaAguaBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private static final class Estado {
        /**
         * -1 marks a state not yet seen, so the first tick only records it and plays no start or
         * stop sound.
         */
        int estadoAntes = -1;
        boolean conObjetivo;
        /**
         * Starting at -1000 lets the first real change pass the cooldown checks straight away.
         */
        long ultimo = -1000;
        long ultimaManguera = -1000;
    }

    public static void tick(BombaAguaBE b) {
        Level level = b.getLevel();
        if (level == null) return;
        Estado e = ESTADOS.computeIfAbsent(b, k -> new Estado());
        long t = level.getGameTime();
        int est = b.estado();
        float esc = b.estadoOs().escalaVolumen();
        Vec3 c = Vec3.atCenterOf(b.getBlockPos());
        BlockPos obj = b.objetivo();
        boolean conocido = e.estadoAntes >= 0;

        // Arranque / apagado / sin agua según la evolución real del estado.
        if (conocido && e.estadoAntes != est && t - e.ultimo > 60) {
            if (esc > 0) {
                if (est == 1) uno(level, c, ModSonidos.BOMBA_ARRANQUE.get(), 0.8f * esc);
                else if (e.estadoAntes == 1) uno(level, c,
                        est == 7 ? ModSonidos.BOMBA_SIN_AGUA.get()
                                : ModSonidos.BOMBA_APAGADO.get(), 0.8f * esc);
            }
            e.ultimo = t;
        }
        e.estadoAntes = est;

        // Manguera al aparecer un objetivo nuevo.
        if (obj != null && !e.conObjetivo && conocido && t - e.ultimaManguera > 100) {
            if (esc > 0) uno(level, b.superficie(obj), ModSonidos.BOMBA_MANGUERA.get(), 0.8f * esc);
            e.ultimaManguera = t;
        }
        e.conObjetivo = obj != null;

        // Bucle del motor mientras bombee.
        BucleSonoro.mantener(BUCLE, b, ModSonidos.BOMBA_BUCLE.get(), 0.4f, c,
                x -> x.estado() == 1 && x.estadoOs().escalaVolumen() > 0f,
                0.05f, 0.08f);

        // Chapoteo aleatorio en la superficie mientras bombea.
        if (esc > 0f && obj != null && est == 1
                && level.random.nextInt(60) == 0) {
            Vec3 s = b.superficie(obj);
            level.playLocalSound(s.x, s.y, s.z, ModSonidos.BOMBA_CHAPOTEO.get(),
                    SoundSource.BLOCKS, 0.5f * esc, 0.9f + level.random.nextFloat() * 0.25f, false);
        }
    }

    private static void uno(Level level, Vec3 p, SoundEvent s, float vol) {
        level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, vol, 1f, false);
    }
}
