package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.solar.EstadoPanel;
import com.velnevex.celestech.solar.PanelSolarMenu;
import com.velnevex.celestech.solar.Sol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Modo producción</b> del panel solar dentro de la estación (CeleStechOS).
 *
 * <p>La izquierda es una animación 2D del panel: se despliega y se guarda según su
 * estado, el cielo sigue la hora del juego y el clima, y el soporte de las alas gira
 * hacia el sol. La columna de la derecha muestra la producción, el rendimiento contra
 * el pico, la batería, el sol, el clima, la curva de luz del día, la placa de estado
 * y el botón de modo.
 */
public final class AppPanelSolarProd implements AppOs {

    // ── marco interior (coordenadas pantalla) ──
    private static final int X0 = 24;
    private static final int Y0 = 46;
    private static final int X1 = 404;
    private static final int Y1 = 266;
    private static final int CX = (X0 + X1) / 2;

    // ── columna derecha de datos ──
    private static final int C0 = 412;
    private static final int C1 = 576;
    private static final int PLACA_Y0 = Y1 - 62;
    private static final int PLACA_Y1 = Y1 - 42;

    // botón de modo, bajo la placa de estado
    private static final int BX0 = C0, BX1 = C0 + 70, BY0 = Y1 - 35, BY1 = Y1 - 21;

    // ── escena 2D: vista lateral con el suelo en SUELO, centrada en CX ──
    private static final float SUELO = Y1 - 14;
    private static final Lienzo2D.Vista V = new Lienzo2D.Vista(CX, SUELO, 2.4f, false);

    // ── paleta de la máquina ──
    private static final int ACERO = 0xFF8B939D, PLACA = 0xFF5A616B, GRAF2 = 0xFF3A4049;
    private static final int GRAF3 = 0xFF20242A, CIAN = 0xFF5AD2FF, ROJA = 0xFFE5241A;
    private static final int AVISO = 0xFFE8B622;

    /** Medio ancho de cada tramo de la columna (se estrecha hacia arriba). */
    private static final float[] RADIOS = {5.4f, 4.9f, 4.4f, 3.9f, 3.4f, 2.95f, 2.5f, 2.1f, 1.75f};
    private static final float TOPE = 10.6f, SUBE = 7.5f;

    /** Estrellas fijas del cielo: {x, y, brillo, fase}. */
    private static final float[][] ESTRELLAS = DibujoGui.estrellasDeFondo(90, 0x501A9L);

    private final PanelSolarMenu menu;
    private EstadoPanel visto;
    private long desde;
    private float inclinacion; // giro actual (rad) hacia el sol
    private long antes;

    public AppPanelSolarProd(PanelSolarMenu menu) {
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

    /** ¿Está en pausa? Motivo 5 con el panel fuera de seguimiento. */
    private static boolean pausa(int motivo, EstadoPanel e) {
        // Motive 5 counts as a pause only when the panel is not tracking. While tracking, the
        // normal state text is shown instead.
        return motivo == 5 && e != EstadoPanel.SIGUIENDO;
    }

    /** El estado del panel como frase. */
    public static Component textoEstado(EstadoPanel e, int motivo, int produccion) {
        if (pausa(motivo, e)) return Component.translatable("gui.celestech.os.en_pausa");
        String k = switch (motivo) {
            case 1 -> "noche";
            case 2 -> "tormenta";
            case 3 -> "tapado";
            case 4 -> "recogido";
            default -> "listo";
        };
        Component porque = Component.translatable("gui.celestech.panel_solar.motivo." + k);
        return switch (e) {
            case SIGUIENDO -> Component.translatable("gui.celestech.panel_solar.os.siguiendo");
            case SALIENDO -> Component.translatable("gui.celestech.panel_solar.os.saliendo");
            case GUARDADO -> Component.translatable("gui.celestech.panel_solar.os.guardado", porque);
            default -> Component.translatable("gui.celestech.panel_solar.os.guardandose", porque);
        };
    }

    /** Color del estado, a juego con {@link #textoEstado}. */
    public static int colorEstado(EstadoPanel e, int motivo, int produccion) {
        if (pausa(motivo, e)) return 0xFF8A919B;
        return switch (e) {
            // When tracking with zero output the colour is amber, and when producing it is green.
            // This matches the AVISO and PUNTO icons in `iconoEstado`.
            case SIGUIENDO -> produccion > 0 ? 0xFF8FE3A8 : 0xFFFFD27A;
            case GUARDADO -> 0xFF8A919B;
            default -> 0xFFFFD27A;
        };
    }

    /** Icono de la placa de estado. */
    private PlacaEstadoOs.Icono iconoEstado() {
        // Uses the same pause rule as the text and colour, so the icon, text and colour always
        // agree.
        if (pausa(menu.motivo(), menu.estado())) return PlacaEstadoOs.Icono.PAUSA;
        return switch (menu.estado()) {
            case SIGUIENDO -> menu.produccion() > 0 ? PlacaEstadoOs.Icono.PUNTO : PlacaEstadoOs.Icono.AVISO;
            case GUARDADO -> PlacaEstadoOs.Icono.VACIO;
            default -> PlacaEstadoOs.Icono.PUNTO;
        };
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        Level nivel = Minecraft.getInstance().level;
        // Dirección del sol en el mundo (recto arriba si no hay mundo).
        Vec3 sol = nivel == null ? new Vec3(0, 1, 0) : Sol.direccion(nivel.getTimeOfDay(pt));
        float hora = nivel == null ? 12f
                : net.minecraft.util.Mth.positiveModulo((nivel.getDayTime() % 24000L + pt) / 1000f + 6f, 24f);

        escena(g, font, sol, t);
        // Tarjeta de la columna de datos.
        EstacionProduccionOs.tarjeta(g, C0 - 6, Y0, C1, Y1, 0xFFF5A642);
        // Flushes the scene and the card before the column draws its text.
        DibujoGui.vaciar(g);
        columna(g, font, mxf, myf, nivel, hora, t);
    }

    /** Curvas del guardado en {pliega, baja, cierra} (0 = desplegado, 1 = guardado),
     *  en segundos desde el último cambio de estado. */
    private float[] guardado() {
        EstadoPanel e = menu.estado();
        long ahora = System.currentTimeMillis();
        // A state change restarts the animation clock. On the very first frame `visto` is null, so
        // the clock also starts there.
        if (e != visto) {
            visto = e;
            desde = ahora;
        }
        float s = (ahora - desde) / 1000.0f;
        return switch (e) {
            // Each value runs from 0 (deployed) to 1 (stowed). Deploying runs stowing in reverse:
            // lids first, then the column, then the wings.
            case NIVELANDO, SIGUIENDO -> new float[]{0, 0, 0};
            case SALIENDO -> new float[]{
                    1 - Lienzo2D.suave(5.55f, 8.0f, s), // las alas se despliegan (5.55–8s)
                    1 - Lienzo2D.suave(1.5f, 5.5f, s), // la columna sube (1.5–5.5s)
                    1 - Lienzo2D.suave(0.15f, 1.3f, s) // las tapas se abren (0.15–1.3s)
            };
            case GUARDADO -> new float[]{1, 1, 1};
            case GUARDANDOSE -> new float[]{
                    Lienzo2D.suave(0.2f, 2.4f, s), // las alas se pliegan (0.2–2.4s)
                    Lienzo2D.suave(2.4f, 6.5f, s), // la columna baja (2.4–6.5s)
                    Lienzo2D.suave(6.55f, 8.6f, s) // las tapas se cierran (6.55–8.6s)
            };
        };
    }

    /**
     * Escena 2D: cielo según la hora y el clima, sol o luna, suelo y la máquina.
     */
    private void escena(GuiGraphics g, Font font, Vec3 sol, float t) {
        long ahora = System.nanoTime();
        // Seconds since the last frame. It is 0 on the first frame and capped at 0.1 s, so a long
        // pause does not make the tilt jump in one step.
        float dt = antes == 0 ? 0 : Math.min(0.1f, (ahora - antes) / 1_000_000_000f);
        antes = ahora;
        float[] q = guardado();
        float pliega = q[0], baja = q[1], cierra = q[2];

        // clima: 0 despejado, 1 lluvia, 2 tormenta
        float dia = Lienzo2D.suave(-0.08f, 0.2f, (float) sol.y)
                * (menu.clima() == 2 ? 0.45f
                : menu.clima() == 1 ? 0.7f : 1f);
        // Sunset tint peaks only near the horizon. It rises between −0.15 and 0.05 and fades again
        // by 0.35.
        float ocaso = Lienzo2D.suave(-0.15f, 0.05f, (float) sol.y) * (1 - Lienzo2D.suave(0.05f, 0.35f, (float) sol.y));
        int cieloAlto = DibujoGui.mezcla(0xFF05070D, 0xFF1D3F6E, dia);
        int cieloClaro = DibujoGui.mezcla(0xFF0D1220, DibujoGui.mezcla(0xFF5D86B4, 0xFFC9875A, ocaso),
                Math.max(dia, ocaso * 0.8f));
        int cieloBajo = menu.clima() != 0 ? DibujoGui.mezcla(cieloClaro, 0xFF4A5058, 0.4f) : cieloClaro;

        // el sol real, en el plano de la escena (X al este)
        float rad = 175f;
        // Screen y grows downward, so a higher sun (larger sol.y) gives a smaller sy. The sun
        // moves on a 175-unit radius around a point 14 units above the ground.
        float sx = CX - (float) sol.x * rad, sy = SUELO - 14 - (float) sol.y * rad;
        // The moon is the sun's position reflected through the same centre, so it is always on the
        // opposite side of the sky.
        float mx = CX + (float) sol.x * rad, my = SUELO - 14 + (float) sol.y * rad;
        // The tilt follows the sun only while tracking; in every other state it eases back to 0.
        // The angle is converted from degrees to radians and negated, to match the screen's
        // rotation direction.
        float meta = menu.estado() == EstadoPanel.SIGUIENDO ? -Sol.inclinacion(sol) * (float) (Math.PI / 180) : 0f;
        // Eases the tilt toward its target at a rate of 2.5 per second. With dt capped at 0.1,
        // each frame covers at most 25% of the remaining gap, so it never overshoots.
        inclinacion += (meta - inclinacion) * Math.min(1f, dt * 2.5f);

        boolean encendido = menu.estado() != EstadoPanel.GUARDADO;
        float cian = encendido ? 0.75f : 0.3f;
        // Output relative to peak, clamped to [0, 1]. A peak of 0 or less gives 0 instead of a
        // division by zero.
        float rinde = menu.pico() <= 0 ? 0f : Mth.clamp((float) menu.produccion() / menu.pico(), 0f, 1f);

        DibujoGui.vaciar(g);
        // recorte al marco de la escena, en coordenadas a la mitad
        DibujoGui.recortar(g, X0 / 2, Y0 / 2, X1 / 2, Y1 / 2);
        DibujoGui.lote(g, () -> { // cielo + suelo + máquina: un lote
            DibujoGui.degradado(g, X0, Y0, X1, SUELO, cieloAlto, cieloBajo);
            // estrellas, más visibles cuanto más oscuro, con parpadeo
            for (float[] st : ESTRELLAS) {
                float v = (1f - dia) * st[2];
                // Stars dimmer than 5% are skipped. In full daylight (`dia` = 1) none are drawn.
                if (v < 0.05f) continue;
                // If a star's coordinate runs from −1 to 1, this maps −1 to X0 and 1 to X1. In y
                // the same range covers 176 px from Y0.
                float xx = X0 + (st[0] * 0.5f + 0.5f) * (X1 - X0);
                float yy = Y0 + (st[1] * 0.5f + 0.5f) * 176;
                Lienzo2D.caja(g, xx, yy, xx + 1, yy + 1,
                        DibujoGui.alfa(0xFFDCE6FF, (int) (220 * v * (0.6f + 0.4f * Mth.sin(t * 1.5f + st[3] * 9)))));
            }
            // This threshold is slightly above the −0.08 where `dia` starts rising. The sun disc
            // therefore appears just after the sky begins to brighten.
            if (sol.y > -0.06) { // de día: el sol con su halo
                Lienzo2D.mota(g, sx, sy, 46, 46, 0xFFD27A, (int) (90 * (0.4f + 0.6f * dia)));
                Lienzo2D.disco(g, sx, sy, 9f, 0xFFFFF2C4);
            } else { // de noche: la luna creciente
                Lienzo2D.disco(g, mx, my, 6f, 0xFFDFE6F2);
                // A smaller disc in the sky colour, offset up and to the right, covers part of the
                // moon and leaves a crescent.
                Lienzo2D.disco(g, mx + 2, my - 1, 5f, cieloAlto);
                Lienzo2D.mota(g, mx, my, 20, 20, 0x9AB0D0, 50);
            }
            // suelo + línea del horizonte
            DibujoGui.degradado(g, X0, SUELO, X1, Y1, DibujoGui.mezcla(0xFF0E1014, 0xFF2B2F33, dia), 0xFF08090B);
            Lienzo2D.caja(g, X0, SUELO, X1, SUELO + 1, DibujoGui.mezcla(0xFF1A1D22, 0xFF3A3F45, dia));
            maquina(g, pliega, baja, cierra, cian, rinde, t);
            Lienzo2D.mota(g, CX, SUELO + 3, 64, 5, 0x000000, 140); // sombra en el suelo
        });
        DibujoGui.vaciar(g);
        DibujoGui.soltarRecorte(g);
    }

    /** Dibuja la máquina por piezas: base, columna, cabezal con alas y caja superior con tapas. */
    private void maquina(GuiGraphics g, float pliega, float baja, float cierra, float cian, float rinde, float t) {
        // ── base: zócalo + tapa + filete de luz ──
        V.pieza(g, -24, 0, 24, 1.2f, ACERO, 1);
        V.pieza(g, -23.4f, 1.2f, 23.4f, 16.6f, PLACA, 2);
        V.pieza(g, -24, 16.6f, 24, 18.0f, ACERO, 3);
        V.luz(g, -24.25f, 15.6f, 24.25f, 16.1f, CIAN, cian);
        // montantes laterales con su abrazadera
        for (float lx : new float[]{-21.8f, 21.8f}) {
            V.pieza(g, lx - 2.6f, 0, lx + 2.6f, 18.6f, ACERO, 4, true);
            V.pieza(g, lx - 2.85f, 7.0f, lx + 2.85f, 8.4f, GRAF3, 5);
        }
        // ── panel central con el nivel de carga ──
        V.pieza(g, -13, 2.7f, 13, 16.5f, GRAF3, 6);
        V.plano(g, -11.6f, 4.0f, 11.6f, 15.2f, 0xFF071018);
        for (int k = 0; k < 10; k++) { // el nivel sube con el rendimiento
            // Each bar's height is scaled by a fixed per-bar hash so the level looks uneven. At
            // rinde = 0 every height is 0, and the 0.2 check below draws nothing.
            float h = 9.5f * rinde * (0.45f + 0.55f * Lienzo2D.hsh(k, 9));
            if (h > 0.2f) V.plano(g, -10.4f + k * 2.1f, 4.6f, -9.0f + k * 2.1f, 4.6f + h,
                    DibujoGui.mezcla(0xFF0B2836, CIAN, 0.4f + 0.5f * rinde));
        }
        // ── hombros + baliza roja intermitente ──
        for (int sg : new int[]{-1, 1}) V.pieza(g, sg * 10.9f, 18f, sg * 21.5f, 18.4f, GRAF2, 7);
        // The beacon blinks with a 1.25 s period and is bright for the first half of each cycle.
        V.luz(g, -22.9f, 18.6f, -20.7f, 19.9f, ROJA, Lienzo2D.frac(t * 0.8f) < 0.5f ? 1f : 0.2f);
        // ── pieza lateral con su piloto ──
        V.pieza(g, 14.1f, 18f, 17.9f, 19.2f, ACERO, 8);
        Lienzo2D.disco(g, V.x(16), V.y(19.6f), 1.2f * V.k(), 0xCCA8D8FF);
        // ── columna telescópica: los tramos se separan SUBE cuando está fuera (baja = 0) ──
        float subio = SUBE * (1 - baja);
        // The segments are drawn from the top (k = 8) down, so each wider, lower segment is
        // painted over the one above it. When collapsed, the widest segment ends up on top.
        for (int k = 8; k >= 0; k--) {
            // With the column out (baja = 0), subio = 7.5, and segment 8 spans 1.6 + 60 = 61.6 to
            // 70.6. With the column down (baja = 1), every segment spans 1.6 to 10.6.
            float y0 = 1.6f + k * subio, y1 = TOPE + k * subio;
            V.pieza(g, -RADIOS[k], y0, RADIOS[k], y1, k % 2 == 1 ? ACERO : PLACA, 20 + k, true);
            V.pieza(g, -RADIOS[k] - 0.3f, y1 - 0.9f, RADIOS[k] + 0.3f, y1, GRAF3, 30 + k, true);
            if (k == 4) V.luz(g, -RADIOS[k], y1 - 3.4f, RADIOS[k], y1 - 2.6f, CIAN, cian);
        }
        // cabezal en lo alto de la columna
        float tope = TOPE + 8f * subio; // cara de arriba de la columna
        V.pieza(g, -4.4f, tope, 4.4f, tope + 1.1f, ACERO, 40, true);
        for (int sg : new int[]{-1, 1}) V.pieza(g, sg * 2.2f, tope + 1.1f, sg * 3.4f, tope + 3.9f, ACERO, 41);
        // soporte orientable: gira con la inclinación alrededor del pivote
        float pivx = V.x(0), pivy = V.y(tope + 2.9f), k = V.k();
        Lienzo2D.girado(g, V.x(-2.1f), V.y(tope + 3.0f), V.x(2.1f), V.y(tope + 2.0f),
                pivx, pivy, inclinacion, PLACA);
        Lienzo2D.girado(g, V.x(-4), V.y(tope + 5), V.x(4), V.y(tope + 3), pivx, pivy,
                inclinacion, Lienzo2D.escala(PLACA, 1.1f));
        Lienzo2D.girado(g, V.x(-0.5f), V.y(tope + 5.3f), V.x(0.5f), V.y(tope + 5),
                pivx, pivy, inclinacion, DibujoGui.mezcla(0xFF0B2836, CIAN, cian)); // piloto del soporte
        for (int sg : new int[]{-1, 1}) ala(g, sg, tope, pivx, pivy, pliega, t);
        // caja superior con su remate, el hueco interior y los remaches
        V.pieza(g, -9.4f, 18f, 9.4f, 32.8f, PLACA, 50);
        V.pieza(g, -9.4f, 32.8f, 9.4f, 34, ACERO, 51);
        V.pieza(g, -6.5f, 21, 6.5f, 30, GRAF2, 52);
        V.luz(g, -4, 30.6f, 4, 31.2f, CIAN, cian);
        for (int sg : new int[]{-1, 1}) V.plano(g, sg * 7.8f, 34, sg * 9.4f, 34.2f, AVISO);
        // tapas con bisagra a cada lado: se abren según (1 - cierra)
        for (int sg : new int[]{-1, 1}) {
            float hx = V.x(sg * 7.4f), hy = V.y(35.2f);
            // A fully open lid (cierra = 0) turns 0.55π, about 99°. The sign mirrors the motion so
            // each lid opens away from the centre.
            float a = sg * (1 - cierra) * (float) Math.PI * 0.55f;
            // The rectangle runs from the centre to the hinge and is sorted so that xa < xb on
            // both sides.
            float xa = Math.min(V.x(0), hx), xb = Math.max(V.x(0), hx);
            Lienzo2D.girado(g, xa, hy, xb, hy + 1.2f * k, hx, hy, a, PLACA); // la tapa
            Lienzo2D.girado(g, xa, hy, xb, hy + 1.0f, hx, hy, a,
                    Lienzo2D.escala(PLACA, 1.4f)); // su cara clara
            float ebx = sg > 0 ? xa : xb - 1.1f * k; // canto de la punta
            Lienzo2D.girado(g, ebx, hy, ebx + 1.1f * k, hy + 1.2f * k, hx, hy, a, AVISO);
        }
    }

    /** Un ala: gira con el soporte y se pliega según {@code pliega}; celdas con brillo
     *  ondulante, bordes y un tope en la punta. */
    private void ala(GuiGraphics g, int sg, float tope, float pivx, float pivy, float pliega, float t) {
        float k = V.k();
        float bx0 = V.x(sg * 4) - pivx, by0 = V.y(tope + 5) - pivy; // pie del ala respecto al pivote
        float c = Mth.cos(inclinacion), s = Mth.sin(inclinacion);
        // Rotates the wing's foot around the pivot by the current tilt, so the wing stays attached
        // to the turning support.
        float hx = pivx + bx0 * c - by0 * s, hy = pivy + bx0 * s + by0 * c; // pie ya girado
        // Folding adds up to 90° on top of the tilt, in opposite directions for each side. At
        // pliega = 1, each wing hangs alongside the column.
        float rel = inclinacion - sg * pliega * (float) (Math.PI / 2); // plegada: 90° más
        float largo = 17.2f * k, delg = 2.6f * k;
        // Each wing reaches outward from its foot: to the right for sg = 1 and to the left for sg
        // = −1.
        float x0 = sg > 0 ? hx : hx - largo, x1 = sg > 0 ? hx + largo : hx;
        Lienzo2D.girado(g, x0, hy, x1, hy + delg, hx, hy, rel, 0xFF16304D); // fondo del ala
        // seis celdas
        for (int i = 0; i < 6; i++) {
            float mx0 = x0 + largo * i / 6f + 0.5f, mx1 = x0 + largo * (i + 1) / 6f - 0.5f;
            Lienzo2D.girado(g, mx0, hy + 0.6f, mx1, hy + delg - 0.8f, hx, hy, rel,
                    DibujoGui.mezcla(0xFF1E4A78, 0xFF7FC0FF,
                            0.15f + 0.35f * (0.6f + 0.4f * Mth.sin(t * 0.7f + i))));
        }
        Lienzo2D.girado(g, x0, hy, x1, hy + 0.8f, hx, hy, rel, 0xC0BFE2FF); // brillo superior
        Lienzo2D.girado(g, x0, hy + delg, x1, hy + delg + 1.2f, hx, hy, rel, GRAF3); // borde inferior
        // tope en la punta del ala
        float ex0 = sg > 0 ? x1 - 1f : x0, ex1 = ex0 + 1.2f;
        Lienzo2D.girado(g, ex0, hy - 0.5f, ex1, hy + delg + 1.0f, hx, hy, rel, ACERO);
    }

    private void columna(GuiGraphics g, Font font, int mxf, int myf, Level nivel, float hora, float t) {
        int fe = menu.produccion();
        // A floor of 1 avoids division by zero in `rinde`. The header still shows the raw peak.
        int pico = Math.max(1, menu.pico());

        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.os.app.produccion").getString(),
                C0, Y0 + 8, 0xFF8A919B, 0.8f);
        TextoFino.derecha(g, font, Component.translatable("gui.celestech.panel_solar.pico",
                        menu.pico()).getString(), C1 - 8, Y0 + 8, 0xFF8A919B, 0.8f);

        // producción en grande, con sombra
        String num = String.valueOf(fe);
        TextoFino.conSombra(g, font, num, C0, Y0 + 18, fe > 0 ? 0xFFFFC24D : PLACA, 2.2f);
        int anchoNum = Math.round(font.width(num) * 2.2f);
        TextoFino.dibujar(g, font, "FE/t", C0 + anchoNum + 6, Y0 + 28, 0xFFC8CDD3, 0.95f);

        // rendimiento contra el pico: 24 celdas
        float rinde = Mth.clamp((float) fe / pico, 0f, 1f);
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 24; i++)
                DibujoGui.rect(g, C0 + i * 7, Y0 + 42, C0 + i * 7 + 5, Y0 + 47,
                        i < Math.round(24f * rinde) ? DibujoGui.mezcla(0xFF8A4A10, 0xFFFFC24D, i / 24f) : 0xFF1C2128);
        });

        // batería del panel
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.panel_solar.os.bateria").getString(),
                C0, Y0 + 54, 0xFF8A919B, 0.8f);
        TextoFino.derecha(g, font, Math.round(menu.energia() * 100) + "%", C1 - 8, Y0 + 54, 0xFFFFC24D, 0.8f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, C0, Y0 + 64, C1 - 6, Y0 + 68, 0xFF1C2128);
            DibujoGui.rect(g, C0, Y0 + 64, C0 + Math.round((C1 - 6 - C0) * menu.energia()), Y0 + 68, CIAN);
        });
        // A floor of 1 keeps the capacity text from ever showing 0.
        long cap = Math.max(1, menu.panel.energia().getMaxEnergyStored());
        TextoFino.dibujar(g, font, cantidad(menu.energiaGuardada()) + " / " + cantidad(cap) + " FE",
                C0, Y0 + 72, 0xFF8A919B, 0.75f);

        // la escena en texto: sol y clima
        float alt = menu.alturaSol();
        Component sol = alt > 0
                ? Component.translatable("gui.celestech.panel_solar.sol", Math.round(alt))
                : Component.translatable("gui.celestech.panel_solar.sol_puesto");
        TextoFino.dibujar(g, font, sol.getString(), C0, Y0 + 86,
                alt > 0 ? 0xFFFFD27A : 0xFF8A919B, 0.8f);
        Component clima = switch (menu.clima()) {
            case 1 -> Component.translatable("gui.celestech.panel_solar.lluvia",
                    Math.round(35f));
            case 2 -> Component.translatable("gui.celestech.panel_solar.tormenta");
            default -> Component.translatable("gui.celestech.panel_solar.despejado");
        };
        TextoFino.dibujar(g, font, clima.getString(), C0, Y0 + 97,
                menu.clima() == 0 ? 0xFF8FE3A8
                        : menu.clima() == 2 ? 0xFFFF6A5A : 0xFFFFD27A, 0.8f);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.panel_solar.hoy",
                cantidad(menu.hoy())).getString(), C0, Y0 + 108, 0xFFC8CDD3, 0.8f);

        // curva de luz del día
        curva(g, nivel, hora);

        // ── placa de estado ──
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int colEstado = colorEstado(menu.estado(), menu.motivo(), fe);
        boolean placaOn = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, C1 - 6, PLACA_Y1,
                textoEstado(menu.estado(), menu.motivo(), fe).getString(), colEstado,
                iconoEstado(), apagada, menu.estado() == EstadoPanel.SIGUIENDO && fe > 0, mxf, myf);

        // botón de modo (recoger / automático) y el modo actual a su derecha
        boolean sobre = mxf >= BX0 && mxf < BX1 && myf >= BY0 && myf < BY1;
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, BX0, BY0, BX1, BY1, sobre ? 0xFF4A2E14 : 0xFF3A2410);
            DibujoGui.rect(g, BX0, BY0, BX1, BY0 + 1, sobre ? 0xFFFFB070 : 0xFF6A4420);
        });
        // Flushes the button rectangles before drawing its label, so the text appears on top.
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font,
                Component.translatable(menu.recogido() ? "boton.celestech.panel_solar.automatico"
                        : "boton.celestech.panel_solar.recoger").getString(), (BX0 + BX1) / 2, BY0 + 3, 64,
                0xFFFFE2B8, 0.85f);
        TextoFino.derechaAjustado(g, font, Component.translatable(menu.recogido()
                        ? "gui.celestech.panel_solar.modo_recogido"
                        : "gui.celestech.panel_solar.modo_auto").getString(),
                C1 - 8, BY0 + 3, 80, menu.recogido() ? 0xFFFFD27A : 0xFF8FE3A8, 0.8f);

        // aviso bajo el botón si la máquina está parada
        if (apagada) TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.generador.pista.parado").getString(),
                491, BY1 + 8, 156, 0xFF8A919B, 0.75f);

        // The label is drawn last so it sits above everything else in the column.
        if (placaOn) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    /** Curva de luz solar a lo largo del día, con la hora actual y la producción marcadas. */
    private void curva(GuiGraphics g, Level nivel, float hora) {
        if (nivel == null) return;
        int gx0 = C0, gx1 = C1 - 6, gy = Y0 + 148, alto = 26;
        int n = 64;
        float[] p = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float h = i * 24f / n;
            // This is the inverse of the hour formula in `dibujar`: an hour h goes back to ticks
            // as ((h − 6) mod 24) × 1000. So h = 0 gives 18000 and h = 12 gives 6000, which keeps
            // the curve lined up with the hour marker.
            long tiempo = Math.round(net.minecraft.util.Mth.positiveModulo(h - 6f, 24f) * 1000f);
            p[i] = Sol.luz(Sol.direccion(nivel.dimensionType().timeOfDay(tiempo)));
        }
        // The hour marker's x position: hour 12 lands in the middle of the chart, and hour 0 at
        // its left edge.
        int xa = Math.round(gx0 + (gx1 - gx0) * hora / 24f);
        DibujoGui.lote(g, () -> { // curva + base + marca de la hora: un lote
            for (int i = 0; i < n; i++) {
                float ax = gx0 + (gx1 - gx0) * i / (float) n, bx = gx0 + (gx1 - gx0) * (i + 1) / (float) n;
                // Parts of the day already past (left of the marker) are drawn more opaque than
                // parts still to come.
                int c = DibujoGui.alfa(0xFFFF9A3A, ax <= xa ? 70 : 28);
                // One quad per segment fills the area from the ground line up to the curve.
                DibujoGui.cuad(g, ax, gy - alto * p[i], c, ax, gy, c, bx, gy, c, bx, gy - alto * p[i + 1], c);
                Lienzo2D.caja(g, ax, gy - alto * p[i] - 1, bx, gy - alto * p[i] + 0.5f,
                        ax <= xa ? 0xFFFFC24D : DibujoGui.alfa(0xFFFFC24D, 110));
            }
            DibujoGui.rect(g, gx0, gy, gx1, gy + 1, 0xFF3A414B);
            for (int y = gy - alto - 2; y < gy; y += 4) DibujoGui.rect(g, xa, y, xa + 1, y + 2, 0xFFFFE2B8);
        });
        // Same guard as in the scene: a peak of 0 or less plots the dot at the base line.
        float real = menu.pico() <= 0 ? 0f : Mth.clamp((float) menu.produccion() / menu.pico(), 0f, 1f);
        DibujoGui.lote(g, () -> Lienzo2D.disco(g, xa + 0.5f, gy - alto * real, 2f,
                real > 0 ? 0xFF8FE3A8 : 0xFFFFD27A));
    }

    /**
     * Examples: 999 gives "999", 1500 gives "1.5k", and 2 500 000 gives "2.50M". `String.format`
     * uses the default locale, so the decimal separator may be a comma. Negative values are shown
     * unformatted.
     */
    private static String cantidad(long fe) {
        if (fe < 1000) return String.valueOf(fe);
        if (fe < 1_000_000) return String.format("%.1fk", fe / 1000f);
        return String.format("%.2fM", fe / 1_000_000f);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // El botón de modo: envía la acción 0 a la máquina, con sonido de interfaz
        if (boton == 0 && mxf >= BX0 && mxf < BX1 && myf >= BY0 && myf < BY1) {
            EscritorioOs.sonarClic(1.0f);
            // Action 0 with argument 0 is the mode toggle. The label shown comes from
            // `menu.recogido()`.
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 0, 0);
            return true;
        }
        // El resto de clics van a la placa de estado.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(),
                C1 - 6, PLACA_Y0, PLACA_Y1, mxf, myf, boton);
    }
}
