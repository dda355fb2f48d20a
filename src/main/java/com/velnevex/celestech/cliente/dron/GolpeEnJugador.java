package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.DibujoGui;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Sacudida de cámara y viñeta roja cuando el jugador recibe un impacto. */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class GolpeEnJugador {

    private static final ResourceLocation CAPA = CelesTech.id("golpe_dron");

    private static final float SACUDIDA = 0.15f, VINETA = 0.25f;

    /** Grados de latigazo añadidos a la cámara. */
    private static final float GRADOS = 1.2f;

    /** Alfa inicial de la viñeta, en escalones de un grosor fijo. */
    private static final float ALFA = 0.35f;
    private static final int ESCALONES = 10, GROSOR = 18;

    private static long inicio;
    private static boolean sacudir;
    private static long semilla;

    private GolpeEnJugador() {}

    /** Momento del último golpe, en milisegundos. */
    public static long ultimoGolpe() { return inicio; }

    /** {@code sacudir}: si además de la viñeta se sacude la cámara. */
    public static void golpe(boolean sacudir) {
        inicio = Util.getMillis();
        GolpeEnJugador.sacudir = sacudir;
        semilla = inicio;
    }

    @SubscribeEvent
    static void sacudida(ViewportEvent.ComputeCameraAngles e) {
        if (!sacudir) return;
        // t is the fraction of the 0.15 s shake elapsed; 75 ms in gives t=0.5.
        float t = (Util.getMillis() - inicio) / 1000f / SACUDIDA;
        // Clearing the flag ends the shake, so later frames skip the math until the next hit.
        if (t >= 1) { sacudir = false; return; }
        // Quadratic falloff: at t=0.5 the kick is 1.2·0.25 = 0.3 degrees.
        float fuerza = GRADOS * (1 - t) * (1 - t);
        float s = (Util.getMillis() - inicio) * 0.05f;
        // The seed is the hit time, so semilla % 7 shifts the pitch phase differently for each
        // hit.
        e.setPitch(e.getPitch() + fuerza * Mth.sin(s * 2.3f + (semilla % 7)));
        e.setYaw(e.getYaw() + fuerza * 0.7f * Mth.sin(s * 1.7f + 2));
        e.setRoll(e.getRoll() + fuerza * 0.8f * Mth.sin(s * 2.9f + 1));
    }

    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        e.registerAboveAll(CAPA, GolpeEnJugador::vineta);
    }

    /**
     * Viñeta: anillos concéntricos sobre los cuatro bordes de la pantalla, cada vez
     * más transparentes hacia dentro; el interior queda limpio.
     */
    private static void vineta(GuiGraphics g, net.minecraft.client.DeltaTracker dt) {
        // Zero means no hit has happened yet; the first call to golpe sets a nonzero time.
        if (inicio == 0) return;
        float t = (Util.getMillis() - inicio) / 1000f / VINETA;
        if (t >= 1) return;
        int w = g.guiWidth(), h = g.guiHeight();
        float din = ALFA * (1 - t);
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < ESCALONES; k++) {
                // Alpha falls linearly toward the inside: with din=0.35, ring 0 gets 89 and ring 9
                // gets 9.
                int a = Math.round(255 * din * (1f - k / (float) ESCALONES));
                if (a <= 0) continue;
                // Alpha goes in the top byte over the fixed red RGB.
                int col = (a << 24) | 0xC81414;
                int d = k * GROSOR, hasta = (k + 1) * GROSOR;
                DibujoGui.rect(g, d, d, w - d, hasta, col);            // arriba
                DibujoGui.rect(g, d, h - hasta, w - d, h - d, col);    // abajo
                // The side strips run from hasta to h - hasta so they do not overlap the top and
                // bottom strips and double the alpha in the corners.
                DibujoGui.rect(g, d, hasta, hasta, h - hasta, col);    // izquierda
                DibujoGui.rect(g, w - hasta, hasta, w - d, h - hasta, col); // derecha
            }
        });
    }

}
