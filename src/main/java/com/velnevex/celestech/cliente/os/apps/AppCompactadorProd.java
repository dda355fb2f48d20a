/*
 * Draws the Compactador production screen, with an animated press on the left and a status column
 * on the right. dibujar turns the block entity's progress into a cycle fraction p. prensa maps p
 * onto a five-unit animation timeline through Anim.en and draws the scene in model units that px
 * and py convert to screen pixels. columna draws the slots, status plate, 64-cell counter and
 * progress bar. The text, colour and icon of the state all come from menu.estado() and falla(),
 * with the manual pause checked first. The dx and dy fields carry a shake offset that prensa sets
 * and clears, so every px and py call in between moves together.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.compactador.CompactadorMenu;

import java.util.stream.IntStream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Producción del Compactador: a la izquierda la prensa animada y a la derecha la columna con las
 * ranuras, el estado, el contador de cosas y la barra del ciclo.
 */
public final class AppCompactadorProd implements AppOs {
    // Área de la prensa y de la columna derecha.
    private static final int X0 = 24;
    private static final int Y0 = 46;
    private static final int X1 = 404;
    private static final int Y1 = 266;
    /**
     * Screen x of model x = 0, which is 214; px adds x * ESC to it.
     */
    private static final int CX = (X0 + X1) / 2;
    private static final int C0 = 412;
    private static final int C1 = 576;
    /**
     * Horizontal centre of the hint text, halfway between C0 and the plate's right edge at 570:
     * (412 + 570) / 2 = 491.
     */
    private static final int CC = 491;
    private static final int PLACA_Y0 = 146;
    private static final int PLACA_Y1 = 166;

    private final CompactadorMenu menu;
    private final RelojFino reloj = new RelojFino();

    private static final float SUELO = 254f; // línea del suelo en píxeles de pantalla
    private static final float ESC = 6.3f;   // píxeles por unidad de modelo
    /**
     * Half of ESC, so each drawing cell covers half a model unit.
     */
    private static final float TEXEL = 3.15f; // tamaño de la celda de dibujo

    // Paleta de materiales.
    private static final int ACERO = 0xFF8B939D;
    private static final int TITANIO = 0xFFC3CAD2;
    private static final int PANEL = 0xFFB3BAC2;
    private static final int GRAFITO = 0xFF4F5660;
    private static final int OSCURO = 0xFF30353C;
    private static final int COBRE = 0xFFC9843F;
    private static final int AVISO = 0xFFE8B622;

    private static final int NEGRO = 0xFF17191D;
    private static final int NARANJA = 0xFFFF8A1F;
    private static final int MARCO = 0xFF454B54;
    private static final int MARCO_PLACA = 0xFF555C66;

    public AppCompactadorProd(CompactadorMenu menu) {
        this.menu = menu;
    }

    @Override
    public int id() {
        return 1;
    }

    @Override
    public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }

    @Override
    public int indiceIcono() {
        return 0;
    }

    @Override
    public int colorAcento() {
        return 0xFFF5A642;
    }

    @Override
    public boolean usaRanurasProduccion() {
        return true;
    }

    // Parado a mano y sin ciclo en marcha.
    private boolean enPausa() {
        return menu.estado() == 0 && menu.compactador.parada();
    }

    // Por qué el ciclo no arranca: tier, entrada, salida y energía, en ese orden; null si nada falla.
    private String falla() {
        // The first failing check wins. At tier 5 with 30 things inside and a full output, the
        // result is "cosas", not "sitio". The thresholds are: tier at least 5, at least 64 things
        // inside, output below 64, energy above zero.
        if (menu.tier() < 5) {
            return "tier";
        }
        if (menu.cosasDentro() < 64) {
            return "cosas";
        }
        if (menu.salida() >= 64) {
            return "sitio";
        }
        if (menu.energia() <= 0f) {
            return "energia";
        }
        return null;
    }

    public Component textoEstado() {
        if (enPausa()) {
            return Component.translatable("gui.celestech.os.en_pausa");
        }
        // In state 0 the failure picks the key. No failure, "tier" or "cosas" shows "esperando",
        // "sitio" shows "llena", and the only other value, "energia", shows "sin_energia".
        String s = switch (menu.estado()) {
            case 1 -> "apretando";
            case 2 -> "lista";
            default -> {
                String f = falla();
                if (f == null || f.equals("tier") || f.equals("cosas")) {
                    yield "esperando";
                }
                yield f.equals("sitio") ? "llena" : "sin_energia";
            }
        };
        return Component.translatable("gui.celestech.compactador.estado." + s);
    }

    public int colorEstado() {
        if (enPausa()) {
            return 0xFF8A919B;
        }
        return switch (menu.estado()) {
            case 1 -> 0xFFFF9A3A; // apretando
            case 2 -> 0xFF8FE3A8; // lista
            default -> {
                String f = falla();
                // Here "tier" is not grouped with "cosas", so a tier failure falls through to
                // amber, like a full output. Only "energia" turns red.
                if (f == null || f.equals("cosas")) {
                    yield 0xFF8A919B;
                }
                yield f.equals("energia") ? 0xFFFF6A5A : 0xFFFFD27A;
            }
        };
    }

    private PlacaEstadoOs.Icono iconoEstado() {
        if (enPausa()) {
            return PlacaEstadoOs.Icono.PAUSA;
        }
        return switch (menu.estado()) {
            case 1 -> PlacaEstadoOs.Icono.PUNTO;
            case 2 -> PlacaEstadoOs.Icono.HECHO;
            default -> {
                String f = falla();
                // As with the colour, a tier failure reaches the last branch and gets AVISO,
                // because it is not "sitio".
                if (f == null || f.equals("cosas")) {
                    yield PlacaEstadoOs.Icono.VACIO;
                }
                yield f.equals("sitio") ? PlacaEstadoOs.Icono.LLENO : PlacaEstadoOs.Icono.AVISO;
            }
        };
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt,
            boolean enMonitor) {
        CompactadorBE c = menu.compactador;
        // State 2 also counts, so the press and the bar keep showing progress while the result
        // waits.
        boolean trabaja = menu.estado() >= 1; // apretando o lista
        // Adds the partial tick for smooth motion, then normalises and clamps to [0, 1]. With
        // progreso 40, pt 0.5 and ticksCiclo 100, p is 0.405.
        float p = trabaja ? Mth.clamp((c.progreso() + (enPausa() ? 0f : pt)) / c.ticksCiclo(), 0f, 1f) : 0f;

        // The press is drawn first so that the card and the column paint over its right edge.
        prensa(g, font, p, trabaja, t);

        // Tarjeta de la columna derecha y su contenido.
        EstacionProduccionOs.tarjeta(g, X1 + 2, Y0, C1, Y1, 0xFFF5A642);
        DibujoGui.vaciar(g);
        columna(g, font, mxf, myf, p, trabaja, t);
    }

    // --- Modelado ---
    // Piezas de la pila: x, piso, z (profundidad), ángulo en grados, ancho, alto, largo.
    private static final float[][] PIEZAS = {
            {0.0f, 0.0f, 0.0f, 20f, 2.6f, 2.1f, 2.4f},
            {2.4f, 0.0f, 0.6f, 55f, 2.2f, 2.0f, 2.6f},
            {-2.2f, 0.0f, 1.2f, 80f, 2.4f, 2.2f, 2.2f},
            {0.4f, 0.0f, -2.5f, 35f, 2.5f, 2.0f, 2.0f},
            {-0.9f, 0.0f, 2.7f, 10f, 2.2f, 2.1f, 2.3f},
            {1.2f, 1.0f, 1.4f, 65f, 2.4f, 2.0f, 2.2f},
            {-1.4f, 1.0f, -0.6f, 25f, 2.6f, 2.1f, 2.4f},
            {1.6f, 1.0f, -1.8f, 75f, 2.2f, 2.0f, 2.4f},
            {-2.4f, 1.0f, 0.8f, 50f, 2.0f, 2.0f, 2.2f},
            {0.2f, 2.0f, 0.2f, 40f, 2.6f, 2.0f, 2.4f},
            {-1.2f, 2.0f, 1.3f, 15f, 2.1f, 2.0f, 2.0f},
            {1.4f, 2.0f, -0.9f, 70f, 2.2f, 2.0f, 2.2f}
    };
    // Material de cada pieza; las de AVISO se pintan rayadas.
    private static final int[] MATERIAL_PIEZA = {
            TITANIO, ACERO, AVISO, COBRE, PANEL,
            ACERO, GRAFITO, TITANIO, AVISO, COBRE,
            ACERO, PANEL
    };
    // Orden de pintor: de más lejos a más cerca.
    private static final Integer[] ORDEN_PIEZAS = IntStream.range(0, PIEZAS.length)
            .boxed()
            .sorted((a, b) -> Float.compare(PIEZAS[b][2], PIEZAS[a][2]))
            .toArray(Integer[]::new);
    /**
     * Shake offset in screen pixels, read by px and py. It is nonzero only between the assignment
     * in prensa and the reset at its end.
     */
    private float dx;
    private float dy;

    // Estado de la animación en un instante ta del ciclo (de 0 a 5).
    private record Anim(float piston, float pilaS, float pilaX, float pilaY,
            float pasS, float pasY, float tiembla, float presion, float golpe) {
        /**
         * ta runs from 0 to 5 (p * 5). presion is -piston / 6.7, so it goes from 0 to 1 as the
         * piston descends. At ta = 1.5, suave(1.2 / 2.4) = 0.5, so piston is -3.35 and presion is
         * 0.5.
         */
        static Anim en(float ta) {
            // Pistón: baja, se queda abajo y vuelve a subir.
            float piston = ta < 0.3f ? 0f
                    : ta < 2.7f ? -6.7f * suave((ta - 0.3f) / 2.4f)
                    : ta < 3.1f ? -6.7f
                    : ta < 4.5f ? -6.7f * (1f - suave((ta - 3.1f) / 1.4f)) : 0f;
            // Squash ramps from 0 to 1 between ta 1.1 and 2.7, and is complete exactly when the
            // piston reaches the bottom.
            float ap = ta < 1.1f ? 0f : (ta < 2.7f ? suave((ta - 1.1f) / 1.6f) : 1f); // aplastamiento de la pila
            // Escala de la pila: desaparece tras el golpe y reaparece al final.
            float pilaS;
            if (ta < 2.95f) {
                pilaS = 1f;
            } else if (ta < 3.25f) {
                pilaS = 1f - suave((ta - 2.95f) / 0.3f);
            } else if (ta < 4.45f) {
                pilaS = 0f;
            } else {
                pilaS = suave((ta - 4.45f) / 0.55f);
            }
            // Before 1.1 and from 4.45 on, the stack is drawn at its natural shape. Between 3.25
            // and 4.45, pilaS is 0, so the squash values go unseen.
            boolean nueva = ta >= 4.45f || ta < 1.1f; // pila sin aplastar
            // La pastilla aparece, se mantiene y se hunde por la placa.
            float pasS = 0f;
            float pasY = 0f;
            if (ta >= 3.3f && ta < 3.9f) {
                pasS = suave((ta - 3.3f) / 0.6f);
            } else if (ta >= 3.9f && ta < 4.3f) {
                pasS = 1f;
            } else if (ta >= 4.3f && ta < 4.8f) {
                float u = (ta - 4.3f) / 0.5f;
                // The pellet shrinks as 1 - u² while it sinks up to 1.7 units. At u = 0.5, pasS is
                // 0.75 and pasY is -0.85.
                pasS = 1f - u * u;
                pasY = -1.7f * suave(u);
            }
            // Temblor y destello del golpe.
            float tiembla = ta >= 2.75f && ta < 3.3f ? 1f - (ta - 2.75f) / 0.55f : 0f;
            float golpe = ta >= 2.7f && ta < 3.1f ? 1f - (ta - 2.7f) / 0.4f : 0f;
            // At full squash, pilaX is 1.24 and pilaY is 0.2, so the stack widens by 24% and drops
            // to a fifth of its height.
            return new Anim(piston, pilaS, nueva ? 1f : 1f + 0.24f * ap, nueva ? 1f : 1f - 0.8f * ap,
                    pasS, pasY, tiembla, -piston / 6.7f, golpe);
        }
    }

    /**
     * Example: x = -7.5 gives 214 - 47.25 = 166.75 px, plus the shake.
     */
    private float px(float x) {
        return CX + x * ESC + dx;
    }

    /**
     * Model y grows upward and screen y downward. y = 6.7, the plate top, gives 254 - 42.21 =
     * 211.79 px.
     */
    private float py(float y) {
        return SUELO - y * ESC + dy;
    }

    private void prensa(GuiGraphics g, Font font, float p, boolean trabaja, float t) {
        int cosas = Math.min(64, menu.cosasDentro());
        // When idle, ta = 0: piston up, stack unsquashed, no pellet.
        Anim a = Anim.en(trabaja ? p * 5f : 0f);
        // Sin energía o con la máquina apagada, las luces quedan apagadas.
        boolean on = menu.energia() > 0f && !EstacionProduccionOs.apagada(menu.estadoOsPack());
        // Pressure is forced to 0 when off, so the chamber glow and the lights below stay at their
        // dim levels.
        float pres = on ? a.presion : 0f;

        // Recorta al área de la prensa.
        DibujoGui.vaciar(g);
        // The clip bounds are X0, Y0, X1 and Y1 halved: 24/2, 46/2, 404/2, 266/2.
        DibujoGui.recortar(g, 12, 23, 202, 133);

        // The background is drawn before dx and dy are set, so it never shakes.
        fondo(g, a, on);

        // Temblor durante el golpe, aplicado por px()/py().
        dx = a.tiembla > 0f ? Mth.sin(t * 90f) * 0.6f * a.tiembla : 0f;
        dy = a.tiembla > 0f ? Mth.cos(t * 77f) * 0.4f * a.tiembla : 0f;

        // Painter's order. The frame top, chamber interior and stack come first, then the pellet,
        // then the piston over them, and finally the glass, base and columns, which cover the
        // lower parts.
        DibujoGui.lote(g, () -> {
            pieza(g, -3.05f, 18.0f, 3.05f, 19.2f, TITANIO, true, 1.0f, 30);
            pieza(g, -2.8f, 19.2f, 2.8f, 31.2f, ACERO, true, 1.0f, 31);
            pieza(g, -3.05f, 31.2f, 3.05f, 31.9f, TITANIO, true, 1.0f, 32);
            pieza(g, -4.55f, 5.0f, 4.55f, 6.7f, OSCURO, true, 1.0f, 41);
            // Interior de la cámara, más iluminado cuanto más aprieta.
            DibujoGui.degradado(g, px(-4.4f), py(16.0f), px(4.4f), py(6.7f),
                    0xC708090E, DibujoGui.alfa(
                            DibujoGui.mezcla(0xFF0A0C10, 0xFF3A2208, on ? 0.4f + 0.4f * pres : 0.10f), 220));
            // The hole is shown only while the pellet sinks (pasY below zero).
            if (a.pasY < 0) {
                // Hueco en la placa por el que se hunde la pastilla.
                caja(g, px(-1.45f), py(6.7f) - 1f, px(1.45f), py(6.7f) + 1f, 0xFF050608);
            }
            pila(g, a, cosas);
        });

        pastilla(g, a);

        // Vástago y cabeza del pistón.
        DibujoGui.lote(g, () -> {
            pieza(g, -1.25f, 17.3f + a.piston, 1.25f, 18.0f, ACERO, true, 1.0f, 50);
            pieza(g, -3.98f, 14.6f + a.piston, 3.98f, 17.3f + a.piston, TITANIO, true, 1.0f, 52);
        });
        luz(g, -4.15f, 15.95f + a.piston, 4.15f, 16.45f + a.piston, NARANJA,
                on ? 0.35f + 0.65f * Math.max(pres, a.golpe) : 0.05f, 1f);
        DibujoGui.lote(g, () -> {
            // Cristal de la cámara y su reflejo.
            caja(g, px(-4.4f), py(16.0f), px(4.4f), py(6.7f), 0x1A96BEDC);
            caja(g, px(-3.4f), py(15.2f), px(-3.4f) + 4.41f, py(7.6f), 0x14FFFFFF);
            pieza(g, -4.85f, 6.70f, 4.85f, 7.60f, TITANIO, true, 1.0f, 60);
            pieza(g, -4.85f, 15.15f, 4.85f, 16.00f, TITANIO, true, 1.0f, 61);
            // Base.
            pieza(g, -7.5f, 0.0f, 7.5f, 3.0f, MARCO, false, 1.0f, 70);
            pieza(g, -4.4f, 0.75f, 4.4f, 2.25f, 0xFF1A1D22, false, 1.0f, 72);
            pieza(g, -7.9f, 3.0f, 7.9f, 5.0f, MARCO_PLACA, false, 1.0f, 76);
            // Columnas laterales y travesaño superior.
            for (int s = -1; s <= 1; s += 2) {
                pieza(g, s * 6.7f - 1.2f, 5.0f, s * 6.7f + 1.2f, 27.4f, MARCO, true, 1.0f, 81);
            }
            pieza(g, -7.9f, 27.4f, 7.9f, 29.6f, MARCO, false, 1.0f, 90);
        });
        // The upper band subtracts 0.15 from pressure, so it lights after the lower one. At pres
        // 0.5 the levels are 0.2 + 0.8 * 0.65 = 0.72 and 0.2 + 0.8 * 0.5 = 0.6.
        luz(g, -2.84f, 21.4f, 2.84f, 21.8f, NARANJA, on ? 0.2f + 0.8f * Mth.clamp(pres * 1.3f, 0f, 1f) : 0f, 0.7f);
        luz(g, -2.84f, 24.4f, 2.84f, 24.8f, NARANJA, on ? 0.2f + 0.8f * Mth.clamp(pres * 1.3f - 0.15f, 0f, 1f) : 0f, 0.7f);
        luz(g, -3.8f, 1.2f, 3.8f, 1.8f, 0xFFFF5A1F, on ? 0.25f + 0.75f * Mth.clamp(pres * 1.2f, 0f, 1f) : 0.04f, 0.6f);
        luz(g, -7.9f, 28.1f, 7.9f, 28.5f, NARANJA, on ? 0.6f : 0.08f, 0.5f);
        // frac(t * 0.8) below 0.5 means on. The period is 1.25 units of t, and the right light is
        // offset by half a period, so the two alternate.
        for (int s = -1; s <= 1; s += 2) { // pilotos que parpadean alternados
            luz(g, s * 6.7f - 0.5f, 29.6f, s * 6.7f + 0.5f, 30.4f,
                    0xFFE5241A, on ? ((frac(t * 0.8f + (s > 0 ? 0.5f : 0)) < 0.5f) ? 1f : 0.25f) : 0.05f, 0.8f);
        }
        // Destello en el momento del golpe.
        if (a.golpe > 0f) {
            // Screen y of the piston head's lower face, where the flash sits.
            float yc = py(14.6f + a.piston);
            DibujoGui.lote(g, () -> caja(g, px(-3.6f), yc - 0.5f, px(3.6f), yc + 0.7f,
                    DibujoGui.alfa(0xFFFFFFFF, (int) (205 * a.golpe))));
            DibujoGui.resplandor(g, px(0f), yc, 40f, 10f, 0xFFD8A0, (int) (100 * a.golpe));
        }

        // The offset is cleared so the column and later drawing are not shifted.
        dy = 0f;
        dx = 0f;
        DibujoGui.vaciar(g);
        DibujoGui.soltarRecorte(g);
        // Hint shown over the empty chamber when nothing is inside.
        if (cosas == 0) {
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.compactador.pista.cosas").getString(),
                    CX, 120f, 170f, 0xFF8A919B, 0.95f);
        }
    }

    // Pila de piezas sobre la placa; el número de piezas sigue a las cosas de la entrada.
    private void pila(GuiGraphics g, Anim a, int cosas) {
        // Maps 0–64 things to 0–12 pieces. 32 gives 6, 2 gives round(0.375) = 0, and 3 gives
        // round(0.5625) = 1.
        int n = Math.round(12 * cosas / 64f);
        if (a.pilaS <= 0.01f || n <= 0) {
            return;
        }
        float sx = a.pilaX * a.pilaS;
        float sy = a.pilaY * a.pilaS;
        // Pieces appear in table order as the count rises, but are painted back to front by depth.
        for (int i : ORDEN_PIEZAS) {
            if (i >= n) {
                continue;
            }
            float[] q = PIEZAS[i];
            // Degrees to radians.
            float gi = q[3] * 0.017453292f;
            // A box rotated about the vertical shows a front face of width times |cos| and a side
            // face of length times |sin|. At 20°, width 2.6 and length 2.4, that is 2.44 and 0.82
            // units.
            float wf = q[4] * Math.abs(Mth.cos(gi));     // cara frontal
            float wl = q[6] * Math.abs(Mth.sin(gi));     // cara lateral
            // Each layer (q[1]) sits 1.95 units above the previous one, starting just above the
            // plate top at 6.70.
            float y0 = 6.75f + q[1] * 1.95f;
            float x0 = q[0] - (wf + wl) / 2f;
            // Squash is taken about the plate top, so low pieces stay near the plate while high
            // ones drop toward it. x is scaled about model x = 0.
            float ya = 6.70f + (y0 - 6.70f) * sy;
            float yb = 6.70f + (y0 + q[5] - 6.70f) * sy;
            int col = MATERIAL_PIEZA[i];
            // Sombra alrededor de la pieza.
            caja(g, px(x0 * sx) - 0.6f, py(yb) - 0.6f, px((x0 + wf + wl) * sx) + 0.6f, py(ya) + 0.6f,
                    0x99000000);
            if (col == AVISO) {
                // Striped pieces use the same 0.68 side shading as solid ones.
                rayado(g, x0 * sx, ya, (x0 + wf) * sx, yb, 1f, i);
                rayado(g, (x0 + wf) * sx, ya, (x0 + wf + wl) * sx, yb, 0.68f, i);
            } else {
                // Different seeds (100 + i and 120 + i) give the two faces different grain.
                pieza(g, x0 * sx, ya, (x0 + wf) * sx, yb, col, false, 1f, 100 + i);
                pieza(g, (x0 + wf) * sx, ya, (x0 + wf + wl) * sx, yb, col, false, 0.68f, 120 + i);
            }
        }
    }

    // Pastilla resultante: un disco sombreado que se hunde por la placa al final del ciclo.
    private void pastilla(GuiGraphics g, Anim a) {
        if (a.pasS <= 0.01f) {
            return;
        }
        // Radius in screen pixels: 1.45 * 6.3 = 9.135 at full size.
        float r = 1.45f * a.pasS * ESC;
        float cx = px(0f);
        float cy = py(7.70f + a.pasY);
        float tope = py(6.7f);
        DibujoGui.lote(g, () -> {
            for (float yy = -r; yy < r; yy += TEXEL) {
                // Half-width of the circle at the centre of this cell row.
                float w = Mth.sqrt(Math.max(0f, r * r - (yy + TEXEL / 2) * (yy + TEXEL / 2)));
                // Mientras se hunde, no se pinta lo que queda bajo la placa.
                if (a.pasY < 0 && cy + yy + TEXEL > tope + 0.01f) {
                    continue;
                }
                for (float xx = -w; xx < w; xx += TEXEL) {
                    // Luz desde arriba a la izquierda.
                    float u = (xx + TEXEL / 2) / r;
                    float v = (yy + TEXEL / 2) / r;
                    // Dot product of the sphere normal (u, v, sqrt(1 - u² - v²)) with a light
                    // vector pointing up and to the left on screen. The brightness floor is 0.6.
                    float k = 0.60f + 0.90f * Math.max(0f,
                            -0.5f * u - 0.6f * v + 0.6f * Mth.sqrt(Math.max(0f, 1f - u * u - v * v)));
                    // The last cell in a row is shortened so it ends at w.
                    caja(g, cx + xx, cy + yy, cx + xx + Math.min(TEXEL, w - xx),
                            cy + yy + TEXEL, escala(NEGRO, k * 1.4f));
                }
            }
            // The rim and highlight are drawn only while the pellet's centre is above the plate
            // top.
            if (cy < tope) {
                caja(g, cx - r * 1.02f, cy - 0.6f, cx + r * 1.02f, cy + 0.6f, escala(ACERO, 0.9f));
                caja(g, cx - r * 1.1f, cy - 1.6f, cx + r * 1.1f, cy - 0.6f, 0xFFFFFFFF);
            }
        });
        if (cy < tope) {
            DibujoGui.resplandor(g, cx, cy - 1.1f, r * 2.2f, r * 0.9f, 0xDBE7F5, (int) (150 * a.pasS));
        }
        DibujoGui.resplandor(g, cx, cy, r * 2.4f, r * 2.4f, 0x9AA8FF, (int) (30 * a.pasS));
    }

    // Bloque en coordenadas de modelo, pintado en celdas de TEXEL con grano. cil=true lo sombrea
    // como un cilindro; si no, con un degradado vertical. luz escala el brillo y semilla varía el grano.
    private void pieza(GuiGraphics g, float x0, float y0, float x1, float y1, int color, boolean cil,
            float luz, int semilla) {
        // Because screen y is flipped, the top screen edge comes from model y1 and the bottom from
        // y0.
        float sx0 = px(x0);
        float sx1 = px(x1);
        float sy0 = py(y1);
        float sy1 = py(y0);
        int j = 0;
        for (float y = sy0; y < sy1 - 0.01f; y += TEXEL, j++) {
            float h = Math.min(TEXEL, sy1 - y);
            int i = 0;
            for (float x = sx0; x < sx1 - 0.01f; x += TEXEL, i++) {
                float w = Math.min(TEXEL, sx1 - x);
                // Grano: una variación leve celda a celda.
                float k = luz * (1f + (hsh(i + semilla * 31, j + semilla * 7) - 0.5f) * 0.08f);
                if (cil) {
                    // u runs from -1 at the left edge to 1 at the right. The factor 0.55 + 0.55 *
                    // sqrt(1 - u²) - 0.18u is 1.10 at the centre, 0.73 at the left edge and 0.37
                    // at the right.
                    float u = Mth.clamp((x + w / 2f - (sx0 + sx1) / 2f) / Math.max(0.01f, (sx1 - sx0) / 2f), -1f, 1f);
                    k *= 0.55f + 0.55f * Mth.sqrt(1f - u * u) - 0.18f * u;
                } else {
                    // Brightness goes from 1.06 at the top down to 0.90 at the bottom.
                    k *= 1.06f - 0.16f * (y - sy0) / Math.max(1f, sy1 - sy0); // más oscuro hacia abajo
                }
                caja(g, x, y, x + w, y + h, escala(color, k));
            }
        }
        // Borde superior claro y borde inferior oscuro.
        caja(g, sx0, sy0, sx1, sy0 + Math.min(1f, sy1 - sy0), escala(color, 1.35f * luz));
        caja(g, sx0, sy1 - 1f, sx1, sy1, escala(color, 0.5f * luz));
    }

    // Franjas diagonales de aviso, alternando negro y AVISO.
    private void rayado(GuiGraphics g, float x0, float y0, float x1, float y1, float luz, int semilla) {
        float sx0 = px(x0);
        float sx1 = px(x1);
        float sy0 = py(y1);
        float sy1 = py(y0);
        for (float y = sy0; y < sy1 - 0.01f; y += TEXEL) {
            for (float x = sx0; x < sx1 - 0.01f; x += TEXEL) {
                // Cells are grouped by (dx + dy) / 9.45, so each diagonal band is three cells wide
                // and bands alternate by parity.
                boolean negra = ((int) Math.floor((x - sx0 + y - sy0) / (TEXEL * 3f)) & 1) == 1;
                caja(g, x, y, Math.min(x + TEXEL, sx1), Math.min(y + TEXEL, sy1),
                        escala(negra ? 0xFF1C1D20 : AVISO, luz));
            }
        }
    }

    // Tramo luminoso con halo; nivel 0 lo deja apagado.
    private void luz(GuiGraphics g, float x0, float y0, float x1, float y1, int color, float nivel,
            float halo) {
        float sx0 = px(x0);
        float sx1 = px(x1);
        float sy0 = py(y1);
        float sy1 = py(y0);
        // Off, the light is 15% of the way from a dark base to the colour. On, it mixes by 0.3 +
        // 0.7 * nivel and then whitens by up to 35%.
        int c = nivel <= 0.01f ? DibujoGui.mezcla(0xFF2A1A0C, color, 0.15f)
                : DibujoGui.mezcla(DibujoGui.mezcla(0xFF2A1A0C, color, 0.3f + 0.7f * nivel), 0xFFFFF4E0, 0.35f * nivel);
        DibujoGui.lote(g, () -> caja(g, sx0, sy0, sx1, sy1, c));
        // The halo is at least 6 by 5 px, with alpha 90 * nivel * halo. For example, nivel 1 and
        // halo 0.5 give 45.
        if (nivel > 0.01f && halo > 0f) {
            DibujoGui.resplandor(g, (sx0 + sx1) / 2f, (sy0 + sy1) / 2f,
                    Math.max(6f, (sx1 - sx0) * 0.7f), Math.max(5f, (sy1 - sy0) * 2f + 4f),
                    color, (int) (90 * nivel * halo));
        }
    }

    private static void caja(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
        // Corners go top-left, bottom-left, bottom-right, top-right, all in one colour.
        DibujoGui.cuad(g, x0, y0, color, x0, y1, color, x1, y1, color, x1, y0, color);
    }

    // Escala los canales RGB de un color conservando el alfa.
    private static int escala(int color, float k) {
        // Each channel is rounded and clamped, so factors above 1, such as the 1.35 highlight,
        // saturate at 255 instead of spilling into the next channel.
        int r = Mth.clamp(Math.round(((color >> 16) & 0xFF) * k), 0, 0xFF);
        int gg = Mth.clamp(Math.round(((color >> 8) & 0xFF) * k), 0, 0xFF);
        int b = Mth.clamp(Math.round((color & 0xFF) * k), 0, 0xFF);
        return (color & 0xFF000000) | (r << 16) | (gg << 8) | b;
    }

    // Fondo, resplandor de la prensa (más intenso al apretar) y suelo.
    private void fondo(GuiGraphics g, Anim a, boolean on) {
        // The flash also brightens the glow. Its alpha goes from 14 up to 40.
        float pres = on ? Math.max(a.presion, a.golpe) : 0f;
        DibujoGui.degradado(g, X0, Y0, X1, Y1, 0xFF101318, 0xFF08090B);
        DibujoGui.resplandor(g, CX, py(16f), 150f, 130f, 0xFF9A3A, (int) (14 + 26 * pres));

        DibujoGui.lote(g, () -> {
            DibujoGui.degradado(g, X0, SUELO, X1, Y1, 0xFF0E1014, 0xFF050607);
            caja(g, X0, SUELO, X1, SUELO + 1f, 0xFF22262C);
        });
        // A black glow acts as a soft shadow.
        DibujoGui.resplandor(g, CX, SUELO + 2f, 70f, 5f, 0x000000, 150); // sombra bajo la prensa
    }

    // Interpolación suave (smoothstep) en [0, 1].
    private static float suave(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Example: suave(0.25) = 0.0625 * 2.5 = 0.15625. Input outside [0, 1] is clamped first.
        return x * x * (3f - 2f * x);
    }

    // Parte fraccionaria.
    private static float frac(float v) {
        // Uses floor, so negative input still lands in [0, 1): frac(-0.25) = 0.75.
        return v - (float) Math.floor(v);
    }

    // Grano determinista por celda (no parpadea entre fotogramas).
    private static float hsh(int i, int j) {
        // Integer products wrap modulo 2^32 in Java. The result depends only on i and j, so a cell
        // keeps its grain from frame to frame.
        int h = i * 374761393 ^ j * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Reads h as unsigned 32-bit before scaling by 2^32.
        return (h & 0xFFFFFFFFL) / 4294967296f;
    }

    // Ranuras de entrada y salida, placa de estado, contador de cosas, barra del ciclo y pistas.
    private void columna(GuiGraphics g, Font font, int mxf, int myf, float p, boolean trabaja, float t) {
        // The output slot sits at x 532, y 82.
        int xs = C1 - 44;
        int ys = Y0 + 36;
        int n = menu.salida();

        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 4; i++) {
                // Entradas en 2×2.
                EstacionProduccionOs.slot36(g, (208 + (i % 2) * 19) * 2 - 2,
                        (Y0 - 13 + (i / 2) * 19) * 2 - 2, 0);
            }
            // The border priority is purple for a finished result first, then amber for a full
            // output, otherwise 0.
            EstacionProduccionOs.slot36(g, xs, ys,
                    menu.estado() == 2 ? 0xFFB06AFF : n >= 64 ? 0xFFFFD27A : 0);
            // Tubo de las entradas a la salida, con pulso mientras trabaja.
            int x0 = C0 + 80, x1 = xs - 4, y = ys + 17;
            for (int x = x0; x < x1; x += 2) {
                DibujoGui.rect(g, x, y, x + 2, y + 3,
                        trabaja ? DibujoGui.mezcla(0xFF5A3412, 0xFFFFC27A, Math.max(0f, Mth.sin(x * 0.4f - t * 9f)))
                                : 0xFF2A2E35);
            }
        });
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.compactador.entradas").getString(),
                450f, Y0 + 10, 80f, 0xFF8A919B, 0.85f);
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.compactador.salida").getString(),
                xs + 18, ys - 10, 60f, 0xFF8A919B, 0.85f);
        // Turns amber at the same 64 threshold that makes falla return "sitio".
        TextoFino.centrado(g, font, n + " / 64",
                xs + 18, ys + 42, n >= 64 ? 0xFFFFD27A : 0xFF8A919B, 0.85f);

        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado();
        // Returns whether the pointer is over the plate. The label for that case is drawn at the
        // end, on top of everything.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, 570, PLACA_Y1,
                textoEstado().getString(), color, iconoEstado(), apagada, trabaja, mxf, myf);
        int cosas = Math.min(64, menu.cosasDentro());
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.compactador.cosas", cosas, 64)
                        .getString(),
                C0, PLACA_Y1 + 10, 0xFFC8CDD3, 0.85f);

        // Contador de cosas (64 casillas) y barra del ciclo.
        DibujoGui.lote(g, () -> {
            // 64 cells in two rows of 32 at a 5-px pitch, tinted from dark orange to yellow by
            // index.
            for (int i = 0; i < 64; i++) {
                int x = C0 + (i % 32) * 5;
                int y = PLACA_Y1 + 22 + (i / 32) * 6;
                DibujoGui.rect(g, x, y, x + 4, y + 4,
                        i < cosas ? DibujoGui.mezcla(0xFF8A4A10, 0xFFFFC24D, i / 64f) : 0xFF1C2128);
            }
            DibujoGui.rect(g, C0, PLACA_Y1 + 44, 570, PLACA_Y1 + 50, 0xFF1C2128);
            // The track spans 570 - 412 = 158 px, so p = 1 fills it exactly and p = 0.5 fills 79.
            DibujoGui.rect(g, C0, PLACA_Y1 + 44, C0 + Math.round(158f * p), PLACA_Y1 + 50, 0xFFFF9A3A);
        });
        DibujoGui.vaciar(g);
        // These texts show the fixed values 5 and 4000, whatever the menu reports.
        int segundos = 5;
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.compactador.por_pastilla", segundos).getString(),
                C0, PLACA_Y1 + 58, 0xFF8A919B, 0.8f);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.colapsador.consumo", 4000)
                        .getString(),
                C0, PLACA_Y1 + 70, 0xFF8A919B, 0.8f);

        // Explica por qué no avanza.
        String f = enPausa() ? null : falla();
        if (enPausa()) {
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.generador.pista.parado").getString(),
                    CC, PLACA_Y1 + 86, 156f, 0xFF8A919B, 0.8f);
        } else if (menu.estado() == 0 && f != null) {
            TextoFino.centradoAjustado(g, font,
                    Component.translatable("gui.celestech.compactador.pista." + f).getString(),
                    CC, PLACA_Y1 + 86, 156f, color, 0.8f);
        }
        if (encima) {
            PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
        }
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Passes the same right edge and plate rows used for drawing, so the click area matches
        // the plate on screen.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), 570, PLACA_Y0, PLACA_Y1,
                mxf, myf, boton);
    }

}
