package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.Blaze3D;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Reloj suave de animación para la cámara de supernova: avanza con el tiempo real del cliente y se acerca
 * poco a poco al tiempo de juego, en lugar de seguirlo a saltos.
 */
public final class RelojCamara {

    private static double suave = Double.NaN;
    private static double ultimo;
    private static Level nivel;

    private RelojCamara() {}

    /** Ticks de animación del mundo en curso, suavizados. Se reinicia al valor exacto la primera vez, al
     *  cambiar de mundo o si se aleja más de 20 ticks del tiempo de juego. */
    public static synchronized double ticksMundo() {
        Minecraft mc = Minecraft.getInstance();
        Level lvl = mc.level;
        // With no world it keeps the last smoothed value, so a world reload does not jump back to
        // 0 until a new world is set.
        if (lvl == null) return Double.isNaN(suave) ? 0D : suave;
        double ahora = Blaze3D.getTime();
        double bruto = RelojAnimacion.exacto(lvl.getGameTime(), mc.getTimer().getGameTimeDeltaPartialTick(false));
        // A world change or a drift of more than 20 ticks (1 s) snaps to the exact time instead of
        // smoothing.
        if (Double.isNaN(suave) || lvl != nivel || Math.abs(bruto - suave) > 20D) {
            suave = bruto;
            nivel = lvl;
            ultimo = ahora;
            return suave;
        }
        // Paso de tiempo real acotado a 0,1 s.
        double dt = Math.min(0.1D, Math.max(0D, ahora - ultimo));
        ultimo = ahora;
        if (dt > 0D) {
            if (!mc.isPaused()) suave += dt * 20D; // 20 ticks por segundo, solo sin pausa
            // The gap to game time closes at a rate of 2 per second, about 18% of it per 0.1 s.
            suave += (bruto - suave) * (1D - Math.exp(-dt * 2D)); // acercamiento exponencial al tiempo de juego
        }
        return suave;
    }

    /** Ticks transcurridos en la fase actual de la cámara, sobre {@link #ticksMundo()}. */
    public static double ticksFase(CamaraSupernovaBE cam, float pt) {
        long ini = cam.inicioFase();
        // Long.MIN_VALUE marks a phase with no start, which counts as zero elapsed ticks.
        return ini == Long.MIN_VALUE ? 0D : ticksMundo() - ini;
    }
}
