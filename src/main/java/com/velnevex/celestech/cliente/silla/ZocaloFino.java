package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.DibujoGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Zócalo octogonal plano de las secciones: borde que se enciende en naranja con el hover y la
 * ocupación, placa interior, reflejo arriba y sombra abajo, baño cálido, LED de estado y miras
 * en las esquinas. Las texturas (grano, rayado) y el icono por estado van aparte.
 */
final class ZocaloFino {

    static final int LADO = 56;
    static final int CORTE = 12;

    private static final int GRAFITO = 0xFF434953;
    private static final int OSCURO = 0xFF2A2E35;

    enum Estado { LIBRE, OCUPADO, BLOQUEADO }

    private ZocaloFino() {
    }

    /** Las formas planas del zócalo. */
    static void formas(GuiGraphics g, int x0, int y0, Estado e,
                       float hover, float pulsado, float ocupa, float luz) {
        if (luz <= 0.02f) return;
        // pulsado rounds to 0 or 1, so the press offset is at most 1 px.
        int d = Math.round(pulsado); // clic: el octágono baja 1 px
        int x = x0 + d, y = y0 + d;
        boolean bloq = e == Estado.BLOQUEADO;

        // Al ocuparse, un halo naranja sale del borde hacia afuera y se apaga.
        if (!bloq && ocupa > 0.02f && ocupa < 0.98f) {
            // The halo starts 6 px out and shrinks back to the border as ocupa moves toward 1. It
            // is only drawn mid-transition (0.02..0.98).
            int o = Math.round((1f - ocupa) * 6f);
            octogono(g, x - o, y - o, x + LADO + o, y + LADO + o, CORTE + o,
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(150 * (1f - ocupa) * luz)));
        }

        // Borde: del grafito al naranja con el hover o la ocupación; apagado si está bloqueado.
        int base = bloq ? OSCURO : GRAFITO;
        int borde = DibujoGui.alfa(
                DibujoGui.mezcla(base, 0xFFFF9A3A, bloq ? 0f : Math.max(hover, ocupa)),
                Math.round(255 * luz));
        octogono(g, x, y, x + LADO, y + LADO, CORTE, borde);
        // Placa interior, más oscura si está bloqueado.
        octogono(g, x + 2, y + 2, x + LADO - 2, y + LADO - 2, CORTE - 2,
                DibujoGui.alfa(bloq ? 0xFF0B0908 : 0xFF151210, Math.round(255 * luz)));

        // Reflejo arriba y sombra abajo, entre los cortes.
        DibujoGui.rect(g, x + CORTE + 1, y + 2, x + LADO - CORTE - 1, y + 3,
                DibujoGui.alfa(bloq ? 0xFF1F1B17 : 0xFF3A404A, Math.round(255 * luz)));
        DibujoGui.rect(g, x + CORTE + 1, y + LADO - 3, x + LADO - CORTE - 1, y + LADO - 2,
                DibujoGui.alfa(0xFF0B0908, Math.round(255 * luz))); // sombra abajo

        // Calor por dentro: un baño sutil que sube con el hover, el clic y la ocupación.
        if (!bloq) {
            octogono(g, x + 4, y + 4, x + LADO - 4, y + LADO - 4, CORTE - 4,
                    DibujoGui.alfa(0xFFFF9A3A,
                            Math.round((26f * hover + 44f * pulsado + 40f * ocupa) * luz)));
        }

        // LED arriba-derecha: apagado si está bloqueado, del ocre al naranja con la ocupación.
        int led = bloq ? OSCURO : DibujoGui.mezcla(0xFF8A4A10, 0xFFFF9A3A, ocupa);
        DibujoGui.rect(g, x + LADO - 14, y + 7, x + LADO - 9, y + 12,
                DibujoGui.alfa(led, Math.round(255 * luz)));

        // Cuatro miras «de retícula» en las esquinas, más abiertas y vivas con el hover.
        int sep = Math.round(2 + 3f * hover);
        DibujoGui.esquinasCaja(g, x - sep, y - sep, x + LADO + sep - 1, y + LADO + sep - 1, 6,
                DibujoGui.alfa(bloq ? OSCURO : 0xFFFF9A3A, Math.round((70 + 150 * hover) * luz)));
    }

    /** Las texturas del octágono del zócalo: grano, rayado si está bloqueado, e icono por estado. */
    static void texturas(GuiGraphics g, int x0, int y0, Estado e,
                         float hover, float ocupa, float luz) {
        if (luz <= 0.02f) return;
        // Grano por zonas con margen desde el corte, para no tapar el borde.
        mosaicoOctogono(g, GlifosSilla.GRANO, 16, x0, y0, 0.55f * luz);
        if (e == Estado.BLOQUEADO) {
            mosaicoOctogono(g, GlifosSilla.RAYADO, 8, x0, y0, 0.75f * luz);
            GlifosSilla.icono(g, GlifosSilla.Icono.CANDADO, x0 + LADO / 2 - 8, y0 + LADO / 2 - 8,
                    0.9f, luz);
        } else if (e == Estado.LIBRE) {
            // Plus del libre: crece con el hover y se apaga al ocuparse.
            GlifosSilla.icono(g, GlifosSilla.Icono.MAS, x0 + LADO / 2 - 8, y0 + LADO / 2 - 8,
                    0.5f + 0.5f * hover, luz * (1f - ocupa));
        }
    }

    /** Mosaico dentro del octágono en tres franjas (arriba, centro y abajo). */
    private static void mosaicoOctogono(GuiGraphics g, ResourceLocation tex, int lado,
                                        int x0, int y0, float a) {
        // Three rectangles approximate the octagon's interior: a narrow strip above, a wide middle
        // band, and a narrow strip below. Margins from the corner keep the tiles off the border.
        GlifosSilla.mosaico(g, tex, lado, x0 + CORTE + 2, y0 + 4, x0 + LADO - CORTE - 2, y0 + CORTE + 2, a);
        GlifosSilla.mosaico(g, tex, lado, x0 + 5, y0 + CORTE + 2, x0 + LADO - 5, y0 + LADO - CORTE - 2, a);
        GlifosSilla.mosaico(g, tex, lado, x0 + CORTE + 2, y0 + LADO - CORTE - 2, x0 + LADO - CORTE - 2, y0 + LADO - 4, a);
    }

    /** Relleno pixelado de octágono (delega en el de NodosZona). */
    private static void octogono(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int color) {
        NodosZona.octogono(g, x0, y0, x1, y1, c, color);
    }
}
