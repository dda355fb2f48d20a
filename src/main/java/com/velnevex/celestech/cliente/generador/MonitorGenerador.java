/*
 * Draws one generator's monitor screen from its current state on each call to dibujar. The left
 * side is a ring around the cell's astro, with spinning arcs and a stronger pulse while it
 * produces. The right side shows state text, output in FE/t, a scrolling histogram and a
 * stored-energy bar. The histogram comes from a per-generator Historia kept in historias. That
 * history gains one sample every TICKS_POR_MUESTRA game ticks, so it advances only while the
 * monitor is being drawn.
 */
package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.LienzoMonitor;
import com.velnevex.celestech.generador.EstadoGenerador;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Contenido del monitor del generador: a la izquierda un anillo con el astro de la
 * celda, que gira mientras produce; a la derecha estado, producción, un
 * mini-histograma propio de cada generador y la barra de energía.
 */
public final class MonitorGenerador implements ContenidoMonitor<GeneradorBE> {

    /**
     * With 48 samples taken every 10 ticks, the histogram spans 480 game ticks.
     */
    private static final int MUESTRAS = 48;
    private static final int TICKS_POR_MUESTRA = 10;

    /** Historia de producción de un generador concreto, cada histograma propio. */
    private static final class Historia {
        /**
         * Ring of production samples, oldest at index 0 and newest at the last index; 0 means no
         * output that sample.
         */
        final int[] fe = new int[MUESTRAS];
        /**
         * Game time of the last sample taken, compared against the current time to space samples
         * out.
         */
        long ultima;
    }

    /** Historias por generador, solo en cliente. */
    private final Map<GeneradorBE, Historia> historias = new MapaDeMaquinas<>();

    @Override
    public void dibujar(LienzoMonitor l, GeneradorBE g, float y0, float t) {
        TipoAstro astro = g.astroEnCelda();
        EstadoGenerador estado = g.estado();
        boolean produce = estado.produce();
        int color = astro == null ? 0xFF7D8590 : 0xFF000000 | astro.color();

        // núcleo: anillo fijo; al producir, arcos que giran alrededor del astro
        float cx = 26f;
        // Centres the ring vertically in the band between y0 and the 12 units kept for the name;
        // e.g. alto 64, y0 10 gives (64-10-12)/2+10+2 = 33.
        float cy = y0 + (l.alto - y0 - 12f) / 2f + 2f;
        // Radius is capped at 18 and shrinks on short monitors; alto 64, y0 10 gives min(18, 20) =
        // 18.
        float r = Math.min(18f, (l.alto - y0 - 14f) / 2f);
        l.anillo(cx, cy, r, 0.8f, 0x60FF8A1F, 48, 0f, 360f);
        if (produce) {
            // Angle grows 120 degrees per unit of t; the two outer 90-degree arcs sit 180 degrees
            // apart and the inner arc turns the other way 1.6 times faster.
            float giro = t * 120f;
            l.anillo(cx, cy, r + 2.5f, 1.1f, 0xD0FF8A1F, 16, giro, giro + 90f);
            l.anillo(cx, cy, r + 2.5f, 1.1f, 0xD0FF8A1F, 16, giro + 180f, giro + 270f);
            l.anillo(cx, cy, r - 2.5f, 0.6f, 0x90FFB35C, 12, -giro * 1.6f, -giro * 1.6f + 60f);
        }
        if (astro != null) {
            float latido = 1f + (produce ? 0.06f : 0.02f) * Mth.sin(t * 4f);
            // Shifts the chosen alpha into the top byte and keeps only the astro's RGB, so the
            // disc is fainter when idle.
            l.disco(cx, cy, r * 0.95f * latido, (produce ? 0x90 : 0x40) << 24 | (color & 0xFFFFFF));
            l.disco(cx, cy, r * 0.45f, (produce ? 0xE0 : 0x70) << 24 | 0xFFF4E0);
        } else {
            l.textoCentro("--", cx, cy - 3f, 0.8f, 0xFF7D8590);
        }
        String nombre = astro == null ? Component.translatable("gui.celestech.generador.estado.sin_astro").getString()
                : astro.nombre().getString();
        l.textoCentro(l.ajustar(nombre.toUpperCase(java.util.Locale.ROOT), 48f, 0.5f), cx, l.alto - 8f, 0.5f,
                astro == null ? 0xFF7D8590 : 0xFFFFB35C);

        // columna derecha: estado, producción y el histograma
        float x = 54f;
        float x1 = l.ancho - 4f;
        String est = Component.translatable("gui.celestech.generador.estado." + estado.name().toLowerCase(java.util.Locale.ROOT))
                .getString().toUpperCase(java.util.Locale.ROOT);
        l.texto(l.ajustar(est, x1 - x, 0.6f), x, y0 + 1f, 0.6f, colorEstado(estado, g.evento(), t));
        String fe = GeneradorScreen.formatoFE(produce ? g.produccion() : 0);
        l.texto(fe, x, y0 + 8f, 1.5f, produce ? 0xFFFFF2E0 : 0xFF7D8590);
        l.texto("FE/t", x + l.anchoTexto(fe, 1.5f) + 2f, y0 + 14f, 0.6f, 0xFFFFB35C);

        Historia h = historias.computeIfAbsent(g, k -> new Historia());
        long ahora = g.getLevel() == null ? 0 : g.getLevel().getGameTime();
        // When the level is null, ahora stays 0 and no sample is taken until time passes ultima by
        // 10.
        if (ahora - h.ultima >= TICKS_POR_MUESTRA) {
            h.ultima = ahora;
            // Shifts all samples one slot left, dropping the oldest, so the newest always lands at
            // the last index.
            System.arraycopy(h.fe, 1, h.fe, 0, MUESTRAS - 1);
            h.fe[MUESTRAS - 1] = produce ? g.produccion() : 0;
        }
        float gy0 = y0 + 23f;
        float gy1 = l.alto - 13f;
        float paso = (x1 - x) / MUESTRAS;
        // Starting at 1 keeps the division below from ever being by zero; bars scale to the
        // window's peak, e.g. tope 200 and a sample of 50 give a quarter of the graph height.
        int tope = 1;
        for (int v : h.fe) tope = Math.max(tope, v);
        l.rect(x, gy1, x1, gy1 + 0.4f, 0x50FF8A1F);
        for (int i = 0; i < MUESTRAS; i++) {
            if (h.fe[i] <= 0) continue;
            // The 0.6 floor keeps very small nonzero outputs visible as a sliver.
            float alto = Math.max(0.6f, (gy1 - gy0) * h.fe[i] / tope);
            l.rect(x + i * paso, gy1 - alto, x + (i + 1) * paso - 0.4f, gy1,
                    i == MUESTRAS - 1 ? 0xE0FFD9A0 : 0x70FF8A1F);
        }

        // barra de energía almacenada
        float energia = g.energia().getMaxEnergyStored() <= 0 ? 0
                : (float) g.energia().getEnergyStored() / g.energia().getMaxEnergyStored();
        // Fraction is 0 when capacity is zero or negative, so the bar and percentage never divide
        // by zero.
        l.barra(x, l.alto - 9f, x1 - 16f, l.alto - 6f, energia, 0xE0FFD23C, 20);
        l.textoDerecha(Math.round(energia * 100) + "%", x1, l.alto - 9.5f, 0.5f, 0xFFFFD23C);
    }

    /**
     * Maps each state to its label colour; a running generator with an active event pulses between
     * green and cream following sin(t*4).
     */
    private static int colorEstado(EstadoGenerador e, boolean evento, float t) {
        return switch (e) {
            case FUNCIONANDO ->
                evento ? DibujoGui.mezcla(0xFF8FE3A8, 0xFFFFF2E0, 0.5f + 0.5f * Mth.sin(t * 4f)) : 0xFF8FE3A8;
            case SIN_MATERIA -> 0xFFFFB35C;
            case TIER_INSUFICIENTE, ASTRO_EQUIVOCADO -> 0xFFFF6A5A;
            case LLENO -> 0xFFFFD27A;
            case SIN_ASTRO, PARADO -> 0xFF7D8590;
        };
    }
}
