package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.procesado.ProcesadoMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Compresor de láminas: dos rodillos que giran en sentidos opuestos. La lámina
 * gruesa entra por la izquierda, los rodillos la muerden en el centro, saltan
 * chispas y a la derecha sale una lámina fina y más larga.
 */
public final class AppCompresorProd implements AppOs {
    /** Color de acento de la app. */
    private static final int ACENTO = 0xFFF5A642;

    private final ProcesadoMenu menu;
    private final EstacionProduccionOs estacion;
    private float giro;
    /** Últimos stacks vistos, por si la ranura se vacía. */
    private ItemStack ultimoIn = ItemStack.EMPTY;
    /**
     * The output stack is read from the first slot after the inputs, so with a single input this
     * is slot 1. If the number of inputs changes, this index moves with it.
     */
    private ItemStack ultimoOut = ItemStack.EMPTY;

    public AppCompresorProd(ProcesadoMenu menu) {
        this.menu = menu;
        this.estacion = new EstacionProduccionOs(menu, "gui.celestech.os.prod.camara.compresor", ACENTO, this::dibujarEscena);
    }

    @Override public int id() { return 1; }
    @Override public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return ACENTO; }
    @Override public boolean usaRanurasProduccion() { return true; }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        return estacion.alClic(mxf, myf, boton);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        estacion.dibujar(g, font, t, mxf, myf, enMonitor);
    }

    /** Escena de la cámara: lámina gruesa entrando, rodillos y lámina fina saliendo. */
    private void dibujarEscena(GuiGraphics g, int x0, int y0, int x1, int y1, boolean funciona,
            boolean activa, float progreso, float t) {
        ItemStack inStack = menu.maquina.inventario().getStackInSlot(0);
        ItemStack outStack = menu.maquina.inventario().getStackInSlot(menu.tipo().entradas());
        // The last non-empty stacks are kept so the sheets keep their colours for the frame where
        // the slot has just been emptied. Empty stacks never overwrite them.
        if (!inStack.isEmpty()) ultimoIn = inStack;
        if (!outStack.isEmpty()) ultimoOut = outStack;
        ItemStack refIn = inStack.isEmpty() ? ultimoIn : inStack;
        ItemStack refOut = outStack.isEmpty() ? ultimoOut : outStack;
        // The && binds tighter than ||. The rollers therefore turn whenever the machine is
        // running, or when it is active and the input slot is not empty.
        boolean laminando = funciona || activa && !inStack.isEmpty();
        // The advance per frame is a speed times a fixed step of 0.016. At full speed that is 4.8
        // × 0.016 ≈ 0.077 rad per frame; the value grows without bound and only feeds sin/atan2.
        giro += (funciona ? 4.8f : laminando ? 2.0f : 0f) * 0.016f;
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;
        int clipIzq = x0 + 6;
        int clipDer = x1 - 6;

        // === LÁMINAS EN TRÁNSITO ===
        // La gruesa avanza hacia los rodillos y, pasado el centro cx, sale la fina.
        // `progreso` = posición de la cabeza de la lámina gruesa.
        int[] colIn = EstacionProduccionOs.coloresDeItem(refIn, 0xFF7D8B9B, 0xFFC5D0DC);
        // When no output has been seen yet, the thin sheet's colours come from the input colours
        // blended toward white (14% and 25%).
        int[] colOut = refOut.isEmpty()
                ? new int[]{DibujoGui.mezcla(colIn[0], 0xFFFFFFFF, 0.14f), DibujoGui.mezcla(colIn[1], 0xFFFFFFFF, 0.25f)}
                : EstacionProduccionOs.coloresDeItem(refOut, colIn[0], colIn[1]);
        float p = Mth.clamp(progreso, 0f, 1f);
        int largoTocho = 64;
        // Cabeza y cola de la gruesa; el recorrido llega más allá de clipDer para
        // que la lámina salga del todo por la derecha.
        int cabezaX = Math.round(Mth.lerp(p, clipIzq, clipDer + largoTocho + 16));
        int colaX = cabezaX - largoTocho;
        // Extremo derecho de la fina: pasado cx se estira 1,4x.
        int cabezaLaminada = cabezaX <= cx ? cabezaX : cx + Math.round((cabezaX - cx) * 1.4f);
        // The rollers bite only while the sheet actually straddles the centre: the tail is still
        // left of cx and the thin end is already right of it.
        boolean mordiendo = laminando && colaX < cx && cabezaLaminada > cx;
        // Los rodillos se acercan al morder.
        int apriete = mordiendo ? 2 : funciona ? 1 : 0;

        DibujoGui.lote(g, () -> {
            // At p = 0 or p = 1 no sheet is drawn, so a stopped or finished cycle shows empty
            // rollers.
            if (laminando && p > 0f && p < 1f) {
                // GRUESA: la parte que aún no ha pasado del centro cx.
                int gx0 = Math.max(clipIzq, colaX);
                int gx1 = Math.min(cx, cabezaX);
                if (gx1 > gx0) {
                    int cGrueso = colIn[0], cBrillo = colIn[1], cSombra = DibujoGui.mezcla(cGrueso, 0xFF000000, 0.38f);
                    DibujoGui.rect(g, gx0, cy - 13, gx1, cy + 13, cGrueso);
                    DibujoGui.rect(g, gx0, cy - 13, gx1, cy - 9, cBrillo);
                    DibujoGui.rect(g, gx0, cy + 9, gx1, cy + 13, cSombra);
                    DibujoGui.rect(g, gx0, cy - 13, gx1, cy - 12, DibujoGui.mezcla(cBrillo, 0xFFFFFFFF, 0.35f));
                }
                // FINA (1,4x más larga): entre cx y su extremo derecho.
                int fx0 = Math.max(cx, colaX);
                int fx1 = Math.min(clipDer, cabezaLaminada);
                if (fx1 > fx0) {
                    int cFino = colOut[0], cFinoBrillo = colOut[1], cFinoSombra = DibujoGui.mezcla(cFino, 0xFF000000, 0.38f);
                    DibujoGui.rect(g, fx0, cy - 6, fx1, cy + 6, cFino);
                    DibujoGui.rect(g, fx0, cy - 6, fx1, cy - 3, cFinoBrillo);
                    DibujoGui.rect(g, fx0, cy + 3, fx1, cy + 6, cFinoSombra);
                }
            }
            // Dos rodillos girando en sentidos opuestos.
            dibujarRodilloPixel(g, cx, cy - 31 + apriete, 24, giro);
            dibujarRodilloPixel(g, cx, cy + 31 - apriete, 24, -giro);
            // Chispas del estampado (cuadritos en pico).
            if (mordiendo) {
                for (int i = 0; i < 7; i++) {
                    // Each spark has its own phase, offset by 0.14, and travels 28 px to the right
                    // of the centre. positiveModulo keeps f in [0,1) even if t is negative.
                    float f = Mth.positiveModulo(t * 2.8f + i * 0.14f, 1f);
                    int px = cx + 4 + Math.round(f * 28f);
                    int py = cy + Math.round(Mth.sin(i * 2.3f + t * 8f) * (3f + f * 14f));
                    int colChispa = (i % 2 == 0) ? 0xFFF5A642 : colOut[1];
                    DibujoGui.rect(g, px, py, px + 3, py + 3, colChispa);
                }
            }
        });
        if (mordiendo) {
            // The halo is drawn after the batch closes, so it sits on top of the rollers and
            // sparks. Its alpha oscillates between 16 and 48.
            KitFino.halo(g, cx, cy, 32, 0xFFF5A642, Math.round(32f + 16f * Mth.sin(t * 6f)));
        }
    }

    /**
     * Rodillo pixelado: disco de píxeles con iluminación diagonal, borde oscuro,
     * eje claro y radios oscuros que giran con {@code ang}.
     */
    private static void dibujarRodilloPixel(GuiGraphics g, int cx, int cy, int r, float ang) {
        int colBorde = 0xFF11151B, colClaro = 0xFF9AA7B8, colMedio = 0xFF5C6675, colOscuro = 0xFF282F38, eje = 0xFFEE9F56;
        // The disc is sampled every 2 px and each sample fills a 2×2 block, which gives the
        // pixelated look.
        for (int dy = -r; dy <= r; dy += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d > r) continue;
                int col;
                if (d < 6f) {
                    col = (dx + dy < 0) ? eje : DibujoGui.mezcla(eje, 0xFF000000, 0.35f);
                } else if (d > r - 2.5f) {
                    col = colBorde;
                } else {
                    double a = Math.atan2(dy, dx) + ang;
                    // The term sin(2a) is near zero four times per turn, which produces four dark
                    // spokes that rotate with ang.
                    boolean radio = Math.abs(Math.sin(a * 2)) < 0.22;
                    if (radio) col = colOscuro;
                    else if (dx + dy < -r * 0.32f) col = colClaro;
                    else if (dx + dy > r * 0.42f) col = colOscuro;
                    else col = colMedio;
                }
                DibujoGui.rect(g, cx + dx, cy + dy, cx + dx + 2, cy + dy + 2, col);
            }
        }
    }
}
