/*
 * Draws a battery-bank monitor app: a 2D scene of the bank on the left, and a column on the right
 * with charge, flow, a flow graph and a status plate. Each call to dibujar first records the
 * current flow into a history kept per block position, then draws the scene (escena, which calls
 * fila once per floor) and finally the data column. The histories live in a static map, so they
 * outlive the app instance and reopening the screen keeps the graph until olvidarHistorias clears
 * them. alClic passes clicks to the status plate using the same plate bounds that columna draws.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.banco.BancoMenu;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Monitor de producción para el banco de baterías:
 * escena 2D del banco con sus pisos de celdas y
 * arco de carga, flujo entrante/saliente con historial y estado.
 */
public final class AppBancoProd implements AppOs {
    /**
     * Screen layout: X0..X1 and Y0..Y1 bound the scene, and C0..C1 is the horizontal span of the
     * data column. Several hardcoded numbers below derive from these, for example the graph's zero
     * axis at 160, which is Y0 + 114.
     */
    private static final int X0 = 24, Y0 = 46, X1 = 404, Y1 = 266, C0 = 412, C1 = 576;
    // Placa de estado de la columna.
    private static final int PLACA_Y0 = 204, PLACA_Y1 = 224;
    private static final int GRAF = 0xFF2B3038, GRAF2 = 0xFF3A4049, GRAF3 = 0xFF20242A;
    private static final int ACERO = 0xFF8B939D, NARANJA = 0xFFFF8A1F, CIAN = 0xFF5AD2FF,
            ROJA = 0xFFE5241A, AVISO = 0xFFE8B622, AZUL = 0xFF4E78B8;

    // Una historia de flujo por bloque: no se reinicia al reabrir la app.
    private static final Map<BlockPos, Muestras> HISTORIAS = new HashMap<>();

    /**
     * One flow sample is taken every 500 ms, so the 52 slots cover about 26 seconds. ultima is the
     * wall-clock time of the last sample in ms; it starts at 0, so the first frame records a
     * sample immediately.
     */
    private static final class Muestras {
        final float[] flujo = new float[52];
        long ultima;
    }

    /**
     * Instances that already exist keep their own Muestras reference and keep writing to it. Only
     * apps built after this call get a fresh, zeroed history.
     */
    public static void olvidarHistorias() {
        HISTORIAS.clear();
    }

    private final float[] historia;
    private final Muestras muestras;
    private final BancoMenu menu;

    public AppBancoProd(BancoMenu menu) {
        this.menu = menu;
        // The position is made immutable because a BlockPos that changed after insertion would
        // break the map key. Two apps opened on the same block share one array.
        this.muestras = HISTORIAS.computeIfAbsent(menu.banco.getBlockPos().immutable(), p -> new Muestras());
        this.historia = muestras.flujo;
    }

    @Override
    public int id() { return 1; }

    @Override
    public String nombre() { return Component.translatable("gui.celestech.os.app.produccion").getString(); }

    @Override
    public int indiceIcono() { return 0; }

    @Override
    public int colorAcento() { return 0xFFF5A642; }

    @Override
    public boolean usaRanurasProduccion() { return true; }

    /** Texto de estado. */
    public static Component textoEstado(BancoBE.Estado e, boolean pausa) {
        // Pause takes priority over the bank state. Any state other than charging or discharging
        // falls into the idle text.
        if (pausa) return Component.translatable("gui.celestech.os.en_pausa");
        return Component.translatable(switch (e) {
            case CARGANDO -> "gui.celestech.banco.cargando";
            case DESCARGANDO -> "gui.celestech.banco.descargando";
            default -> "gui.celestech.banco.reposo";
        });
    }

    /** Color del texto de estado. */
    public static int colorEstado(BancoBE.Estado e, boolean pausa) {
        // The pause grey is the same as the idle grey, so the two can only be told apart by the
        // text and the icon.
        if (pausa) return 0xFF8A919B;
        return switch (e) {
            case CARGANDO -> 0xFF8FE3A8;
            case DESCARGANDO -> 0xFFFF9A3A;
            default -> 0xFF8A919B;
        };
    }

    /** Glifo del estado según carga/modo. */
    private PlacaEstadoOs.Icono iconoEstado() {
        // The checks run in priority order: pause, then full, then idle versus active. The 0.999
        // threshold counts a nearly full bank as full, and a full bank shows LLENO even when it is
        // idle.
        if (menu.enPausa()) return PlacaEstadoOs.Icono.PAUSA;
        if (menu.carga() >= 0.999f) return PlacaEstadoOs.Icono.LLENO;
        return menu.estado() == BancoBE.Estado.REPOSO ? PlacaEstadoOs.Icono.VACIO : PlacaEstadoOs.Icono.PUNTO;
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // Muestrear el flujo para la gráfica cada medio segundo.
        long ahora = System.currentTimeMillis();
        // Sampling is driven by wall-clock time, not by frame count, so the graph speed does not
        // depend on frame rate. A pause longer than 500 ms between frames adds only one sample,
        // and the gap is not filled in.
        if (ahora - muestras.ultima > 500) {
            muestras.ultima = ahora;
            // Shifting everything one slot left drops the oldest sample at index 0; the newest
            // sample always goes at the end.
            System.arraycopy(historia, 1, historia, 0, historia.length - 1);
            historia[historia.length - 1] = menu.flujo();
        }

        // The draw order matters: the column card is flushed after the scene so the column's text
        // and plate are drawn on top of it.
        escena(g, font, t);
        EstacionProduccionOs.tarjeta(g, C0 - 6, Y0, C1, 266, 0xFFF5A642);
        DibujoGui.vaciar(g);
        columna(g, font, mxf, myf, t);
    }

    // ---- izquierda: escena 2D del banco ----

    private void escena(GuiGraphics g, Font font, float t) {
        BancoBE b = menu.banco;
        // Clamping to one floor keeps the floor loops, the ground height and caja(pisos - 1, ...)
        // valid when the bank reports zero floors.
        int pisos = Math.max(1, b.pisos());
        float suelo = BancoMenu.suelo(pisos);
        float k = 2.25f;
        Lienzo2D.Vista v = new Lienzo2D.Vista(118, suelo, k, false);

        // Flow is normalised to the range -1..1 against the base throughput. For example, 150 FE/t
        // with a base of 100 gives 1, and -50 gives -0.5. While paused it is forced to 0, which
        // removes the glow, the pulsing and the arcs.
        float flujo = menu.enPausa() ? 0f : Mth.clamp((float) menu.flujo() / menu.banco.caudalBase(), -1f, 1f);
        float carga = menu.carga();
        // Heights are in view units. With 3 floors, top = 8 + 3 × 16 = 56, so the cap starts just
        // above the last floor.
        float base = 8f, fila = 16f, top = base + pisos * fila;

        DibujoGui.vaciar(g);
        DibujoGui.recortar(g, X0 - 12, Y0 - 23, X1 - 202, 133);
        DibujoGui.lote(g, () -> {
            // Cielo con halo según el flujo, y suelo.
            DibujoGui.degradado(g, X0, Y0, X1, suelo, 0xFF0B0E13, 0xFF121821);
            // The halo's alpha grows from 20 to 50 as the absolute flow goes from 0 to 1.
            Lienzo2D.mota(g, 118, suelo - top * k / 2f, 130, 120, 0x3A7AD2, (int) (20 + 30 * Math.abs(flujo)));
            DibujoGui.degradado(g, X0, suelo, X1, Y1, 0xFF0E1014, 0xFF080A0B);
            Lienzo2D.caja(g, X0, suelo, X1, suelo + 1, 0xFF22262C);

            // ===== zócalo =====
            v.pieza(g, -16, 0, 16, 1.5f, GRAF3, 1);
            v.pieza(g, -15, 1.5f, 15, base, GRAF, 2);
            for (int i = 0; i < 4; i++) v.plano(g, -11 + i * 6, 3.3f, -7 + i * 6, 5.5f, 0xFF15181D);
            v.luz(g, -16, base - 1.2f, 16, base - 0.2f, NARANJA, 0.85f);
            for (int s = -1; s <= 1; s += 2) {
                Lienzo2D.disco(g, v.x(s * 14), v.y(4.2f), 0.9f * k, ROJA);
            }

            // ===== pisos de celdas =====
            for (int f = 0; f < pisos; f++) {
                // Each floor starts 16 units above the previous one, beginning on top of the
                // plinth at height 8.
                fila(g, v, f, base + f * fila, flujo, carga, pisos, t);
            }

            // ===== remate superior =====
            v.luz(g, -16, top, 16, top + 1.2f, NARANJA, 0.85f);
            v.pieza(g, -15, top + 1.2f, 15, top + 4f, GRAF2, 90);
            // The eight stripes alternate: even indices use the warning yellow and odd indices use
            // the dark colour.
            for (int i = 0; i < 8; i++) {
                v.plano(g, -13f + i * 3.4f, top + 2f, -11.4f + i * 3.4f, top + 3.2f,
                        i % 2 == 1 ? 0xFF1C1D20 : AVISO);
            }
            v.pieza(g, -13, top + 4f, 13, top + 7f, GRAF, 91);
            for (int s = -1; s <= 1; s += 2) {
                v.pieza(g, s * 9 - 0.4f, top + 7f, s * 9 + 0.4f, top + 11.5f, ACERO, 92);
                v.luz(g, s * 9 - 0.7f, top + 11.5f, s * 9 + 0.7f, top + 12.3f, s > 0 ? CIAN : ROJA, 0.8f);
            }

            Lienzo2D.mota(g, 118, suelo + 3, 60, 4, 0x000000, 130);

            // ===== casilleros de celdas por piso, unidos al banco por una línea discontinua =====
            for (int f = 0; f < pisos; f++) {
                // For each floor, a dashed guide is drawn from the bank's right edge toward the
                // slots: dashes 2 px wide every 5 px, stopping before x 182.
                int[] c0 = BancoMenu.caja(f, 0, pisos);
                float yc = c0[1] + 18;
                for (float x = v.x(16f) + 3; x < 182; x += 5)
                    Lienzo2D.caja(g, x, yc, x + 2, yc + 1, 0x705A6470);
                for (int c = 0; c < 4; c++) {
                    int[] p = BancoMenu.caja(f, c, pisos);
                    // Each floor has four cell indices, f*4 + c. Slots 0 and 1 are the front bays
                    // and slots 2 and 3 are the back bays, which is why the labels below sit over
                    // slots 0 and 2.
                    boolean llena = b.tieneCelda(f * 4 + c);
                    // A filled slot shifts toward light blue by up to 25 % at full flow. An empty
                    // slot passes colour 0.
                    EstacionProduccionOs.slot36(g, p[0], p[1], llena ? DibujoGui.mezcla(0xFF3A6AA8, 0xFF9FD0FF, 0.25f * Math.abs(flujo)) : 0);
                }
            }
        });

        // Etiquetas fuera del lote y del recorte.
        DibujoGui.vaciar(g);
        // The clip is released so the labels above the top floor are not cut off. They sit 10 px
        // above its slots, but never above y 50.
        DibujoGui.soltarRecorte(g);
        int[] c0 = BancoMenu.caja(pisos - 1, 0, pisos), c2 = BancoMenu.caja(pisos - 1, 2, pisos);
        TextoFino.centrado(g, font, Component.translatable("gui.celestech.banco.os.delante").getString(), c0[0] + 38, Math.max(50, c0[1] - 10), 0xFF8A919B, 0.8f);
        TextoFino.centrado(g, font, Component.translatable("gui.celestech.banco.os.detras").getString(), c2[0] + 38, Math.max(50, c2[1] - 10), 0xFF8A919B, 0.8f);
    }

    /** Un piso del banco: nivel de carga, celdas por bahía, barras laterales y arcos cuando hay flujo. */
    private void fila(GuiGraphics g, Lienzo2D.Vista v, int f, float y0, float flujo, float carga, int pisos, float t) {
        BancoBE b = menu.banco;
        float fila = 16f;
        float y1 = y0 + fila;
        v.k();
        v.plano(g, -12, y0, 12, y1, 0xFF070A10);
        // Nivel de carga que corresponde a este piso.
        float nivel = Mth.clamp(carga * pisos - f, 0f, 1f);
        if (nivel > 0f) {
            float ya = v.y(y0 + fila * nivel);
            float yb = v.y(y0);
            DibujoGui.degradado(g, v.x(-12), ya, v.x(12), yb, 0x5A6EBEFF, 0x2E285AB4);
            Lienzo2D.caja(g, v.x(-12), ya, v.x(12), ya + 1, 0x99BFE2FF);
        }
        // Celdas por bahía: la de delante brilla más que la de detrás.
        for (int bahia = 0; bahia < 2; bahia++) {
            // A bay lights up if it has either its front cell or its back cell. When only the back
            // cell is present, the bay is drawn at 55 % brightness.
            boolean delante = b.tieneCelda(f * 4 + bahia);
            boolean detras = b.tieneCelda(f * 4 + bahia + 2);
            if (delante || detras) {
                float luzCelda = delante ? 1f : 0.55f;
                for (int c = 0; c < 4; c++) {
                    // Four rods per bay, starting at -10.5 or 1.5 and 2.4 units apart.
                    float cx = (bahia == 1 ? 1.5f : -10.5f) + c * 2.4f;
                    v.pieza(g, cx, y0 + 2, cx + 1.8f, y1 - 2.5f,
                            Lienzo2D.escala(DibujoGui.mezcla(0xFF2A3A55, AZUL, 0.5f), luzCelda),
                            60 + f * 8 + bahia * 4 + c, true);
                    // The indicator keeps a base brightness of 0.45 and adds up to 0.45 more,
                    // pulsing with a sine that is offset by rod and floor; the whole value is
                    // scaled by the bay brightness.
                    v.luz(g, cx, y1 - 4, cx + 1.8f, y1 - 3.4f, 0xFF7FC8FF,
                            luzCelda * (0.45f + 0.45f * Math.abs(flujo) * (0.5f + 0.5f * Mth.sin(t * 6 + c + f))));
                }
            }
        }
        v.plano(g, -12, y0, 12, y1, 0x109FD0FF);
        v.plano(g, -0.4f, y0, 0.4f, y1, GRAF2);
        v.plano(g, -11, y0 + 1, -10.4f, y1 - 1, 0x0DFFFFFF);
        v.pieza(g, -12, y0, 12, y0 + 1, GRAF2, 70 + f);
        // Columnas laterales con su indicador de carga por segmentos.
        for (int s = -1; s <= 1; s += 2) {
            v.pieza(g, s * 12, y0, s * 16, y1, GRAF, 80 + f * 2 + (s > 0 ? 1 : 0), true);
            for (int q = 0; q < 6; q++) {
                // Segments are counted across the whole bank. With 2 floors and charge 0.5 there
                // are 12 segments and indices 0 to 5 are lit, so floor 0 is fully lit and floor 1
                // is dark. The top segment of each floor uses a lighter colour.
                boolean on = (float) (f * 6 + q) / (pisos * 6) < carga;
                v.plano(g, s * 14.6f - 0.8f, y0 + 1.4f + q * 2.2f, s * 14.6f + 0.8f, y0 + 2.8f + q * 2.2f,
                        on ? q == 5 ? 0xFFFFD27A : NARANJA : 0xFF2A1A0C);
            }
        }
        // Below 2 % of the base flow, no arcs are drawn.
        if (Math.abs(flujo) < 0.02f) return;
        // Arcos eléctricos intermitentes sobre las bahías ocupadas.
        for (int bahia = 0; bahia < 2; bahia++) {
            if (!b.tieneCelda(f * 4 + bahia) && !b.tieneCelda(f * 4 + bahia + 2)) continue;
            // ciclo and vida come from the same phase: the integer part picks the cycle and the
            // fractional part is the progress within it. The floor and bay offsets keep the arcs
            // out of sync with each other.
            int ciclo = (int) Math.floor(t * 2.2f + f * 0.37f + bahia * 0.51f);
            float vida = Lienzo2D.frac(t * 2.2f + f * 0.37f + bahia * 0.51f);
            // An arc is visible for 75 % of each cycle while charging but only 40 % while
            // discharging, so discharge arcs flash more briefly.
            if (vida > (flujo > 0 ? 0.75f : 0.4f)) continue;
            float ax = v.x(bahia == 1 ? 4f : -8f);
            float ay = v.y(y0 + 8);
            float bx = v.x(bahia == 1 ? 10f : -2f);
            // The end point's height changes once per cycle, so each new arc lands in a different
            // place.
            float by = v.y(y0 + 11 + 3 * Lienzo2D.hsh(f + ciclo, bahia));
            float px = ax, py = ay;
            // The jitter seed changes nine times per second, which makes the arc's shape tremble
            // faster than it flashes.
            int temblor = (int) Math.floor(t * 9);
            // The arc is eight segments long. Inner points are offset by (hsh − 0.5) × 6
            // horizontally and × 5 vertically, while the last point is pinned to (bx, by) so the
            // arc always ends at its target.
            for (int i = 1; i <= 8; i++) {
                float u = i / 8f;
                float x = i == 8 ? bx
                        : ax + (bx - ax) * u + (Lienzo2D.hsh(i + f * 13, temblor + bahia) - 0.5f) * 6f;
                float y = i == 8 ? by
                        : ay + (by - ay) * u + (Lienzo2D.hsh(i + bahia * 7, temblor) - 0.5f) * 5f;
                Lienzo2D.trazo(g, px, py, x, y, 0.9f, 0xD8BEE6FF);
                px = x;
                py = y;
            }
            Lienzo2D.mota(g, (ax + bx) / 2f, (ay + by) / 2f, 14, 10, 0x6EC0FF, (int) (70 * Math.abs(flujo)));
        }
    }

    // ---- derecha: columna de datos ----

    private void columna(GuiGraphics g, Font font, int mxf, int myf, float t) {
        BancoBE b = menu.banco;
        float carga = menu.carga();

        // Porcentaje de carga con su arco al lado.
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.banco.carga").getString(),
                C0, 54, 0xFF8A919B, 0.8f);
        // The percentage is rounded, so a charge of 0.996 already shows as 100%.
        TextoFino.conSombra(g, font, Math.round(carga * 100) + "%", C0, Y0 + 18, 0xFFC8CDD3, 2.2f);
        float cx = C0 + 130, cy = Y0 + 30;
        DibujoGui.lote(g, () -> {
            // The arc has 28 segments spread over 1.4π radians, starting at 0.8π. Each segment
            // covers 0.7 of its step, which leaves gaps. Segment i is lit while i/28 is below the
            // charge, so at charge 0.5 segments 0 to 13 are lit.
            for (int i = 0; i < 28; i++) {
                float a0 = (float) Math.PI * (0.8f + 1.4f * i / 28f);
                float a1 = (float) Math.PI * (0.8f + 1.4f * (i + 0.7f) / 28f);
                boolean on = i / 28f < carga;
                int c = on ? CIAN : 0xFF2A3038;
                DibujoGui.cuad(g,
                        cx + Mth.cos(a0) * 13, cy + Mth.sin(a0) * 13, c,
                        cx + Mth.cos(a0) * 17, cy + Mth.sin(a0) * 17, c,
                        cx + Mth.cos(a1) * 17, cy + Mth.sin(a1) * 17, c,
                        cx + Mth.cos(a1) * 13, cy + Mth.sin(a1) * 13, c);
            }
            // Barra de carga lineal bajo el porcentaje.
            DibujoGui.rect(g, C0, Y0 + 46, C1 - 6, Y0 + 50, 0xFF1C2128);
            // The fill width is 158 px times the charge, because C1 − 6 − C0 = 158.
            DibujoGui.rect(g, C0, Y0 + 46, C0 + Math.round((C1 - 6 - C0) * carga), Y0 + 50, CIAN);
        });
        TextoFino.dibujar(g, font, cantidad(menu.energiaFE()) + " / " + cantidad(menu.capacidad()) + " FE",
                C0, Y0 + 54, 0xFF8A919B, 0.75f);

        // Flujo + tiempo estimado a plena carga/descarga.
        int flujo = menu.enPausa() ? 0 : menu.flujo();
        // Flows between -2 and 2 are treated as idle: they are shown in grey and get no estimate.
        // Only positive values get an explicit plus sign.
        TextoFino.dibujar(g, font, (flujo > 0 ? "+" : "") + flujo + " FE/t", C0, Y0 + 68,
                flujo > 2 ? 0xFF8FE3A8 : flujo < -2 ? 0xFFFF9A3A : 0xFF8A919B, 1f);
        String tarda = null;
        // Remaining ticks are the missing or stored energy divided by the flow. For example, 10
        // 000 FE missing at 50 FE/t gives 200 ticks, which is 10 s.
        if (flujo > 2) tarda = Component.translatable("gui.celestech.banco.llena_en",
                tiempo((float) (menu.capacidad() - menu.energiaFE()) / flujo)).getString();
        else if (flujo < -2) tarda = Component.translatable("gui.celestech.banco.vacia_en",
                tiempo((float) menu.energiaFE() / -flujo)).getString();
        if (tarda != null) {
            TextoFino.derechaAjustado(g, font, tarda, C1 - 8, Y0 + 69, 80, 0xFF8A919B, 0.75f);
        }

        // Gráfica de flujo a ~26 s: barras sobre cero (carga) / bajo cero (descarga).
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.banco.os.flujo").getString(),
                C0, Y0 + 84, 0xFF8A919B, 0.8f);
        // The scale starts at the base throughput and grows to the largest absolute sample, so no
        // bar exceeds 18 px and small flows are not blown up to full height.
        float max = b.caudalBase();
        for (float h : historia) max = Math.max(max, Math.abs(h));
        final float tope = max;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, C0, Y0 + 94, C1 - 6, Y0 + 134, 0xFF0B0E12);
            DibujoGui.rect(g, C0, Y0 + 114, C1 - 6, Y0 + 115, 0xFF2A3038);        // eje cero
            // 158 px divided by 52 samples gives about 3.04 px per bar, with a 1 px gap between
            // bars.
            float paso = (C1 - 6 - C0) / (float) historia.length;
            for (int i = 0; i < historia.length; i++) {
                float h = historia[i] / tope * 18f;
                // Bars shorter than 0.3 px are skipped.
                if (Math.abs(h) < 0.3f) continue;
                float x = C0 + i * paso;
                // Positive bars grow upward from y 160 and negative bars grow downward from 161,
                // the line just below the zero axis.
                Lienzo2D.caja(g, x, h > 0 ? 160 - h : 161, x + paso - 1,
                        h > 0 ? 160 : 161 - h, DibujoGui.alfa(h > 0 ? 0xFF8FE3A8 : 0xFFFF9A3A, 200));
            }
        });

        // Geometría y distribución.
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.banco.altura",
                        b.alto(), b.pisos()).getString(),
                C0, Y0 + 140, 0xFFC8CDD3, 0.75f);
        TextoFino.derecha(g, font,
                Component.translatable("gui.celestech.banco.celdas",
                        b.celdasPuestas(), b.huecos()).getString(), C1 - 8, Y0 + 140, 0xFFC8CDD3, 0.75f);

        // Placa de estado (icono + tinte).
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado(menu.estado(), menu.enPausa());
        // The return value says whether the pointer is over the plate. The plate's label is drawn
        // at the very end, so it sits on top of the hint.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, C1 - 6, PLACA_Y1,
                textoEstado(menu.estado(), menu.enPausa()).getString(),
                color, iconoEstado(), apagada, menu.estado() != BancoBE.Estado.REPOSO && !menu.enPausa(), mxf, myf);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.banco.entrada",
                AppGeneradorProd.formatoFE(b.caudalBase())).getString(), C0, Y0 + 186, 0xFF8A919B, 0.75f);
        // Pista: sin celdas el banco no guarda nada; parado si está apagado o en pausa.
        String pista = !apagada && !menu.enPausa()
                ? b.celdasPuestas() == 0 ? Component.translatable("gui.celestech.banco.os.pista_celdas").getString() : null
                : Component.translatable("gui.celestech.generador.pista.parado").getString();
        // When the bank is off or paused, the generic stopped hint is shown. Otherwise a hint
        // appears only when no cells are installed. The hint is centred at x 491, the middle of
        // C0..C1 − 6.
        if (pista != null) TextoFino.centradoAjustado(g, font, pista, 491, Y0 + 204, C1 - C0 - 8, 0xFF8A919B, 0.75f);
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    /** Ticks → "45 s" / "7 min" / "2 h". */
    private static String tiempo(float ticks) {
        // Seconds are rounded and never shown below 1. For example, 2400 ticks is 120 s, shown as
        // "2 min"; 3599 s rounds to "60 min" rather than switching to hours.
        float s = ticks / 20f;
        if (s < 60) return Math.max(1, Math.round(s)) + " s";
        if (s < 3600) return Math.round(s / 60f) + " min";
        return Math.round(s / 3600f) + " h";
    }

    /** FE con sufijo compacto (k/M) para no reventar la columna. */
    private static String cantidad(long fe) {
        // For example, 1500 becomes "1.5k" and 2 500 000 becomes "2.50M". String.format uses the
        // default locale, so the decimal separator can be a comma.
        if (fe < 1000) return String.valueOf(fe);
        if (fe < 1_000_000) return String.format("%.1fk", fe / 1000f);
        return String.format("%.2fM", fe / 1_000_000f);
    }

    /**
     * This checks the click against the same plate bounds that columna uses to draw the plate, and
     * returns whatever PlacaEstadoOs.clic reports.
     */
    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Clic sobre la placa de estado.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(),
                C1 - 6, PLACA_Y0, PLACA_Y1, mxf, myf, boton);
    }
}
