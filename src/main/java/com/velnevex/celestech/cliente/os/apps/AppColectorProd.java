/*
 * Draws the collector's production screen and hands clicks on its status plate to the plate
 * helper. Each frame, dibujar reads the menu and eases target values through the shared clock. It
 * then paints the spherical chamber on the left (camara, with fotomultiplicadores and giro) and
 * the status column on the right (columna). The column shows either the requirement list or the
 * running panel, depending on the state. menu.estado() drives almost every branch: 0 is idle, 1 is
 * accumulating and 2 is formed, and a stop flag on the collector turns idle into a paused state.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.colector.ColectorMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * App "Produccion" del colector. A la izquierda la camara esferica (fondo
 * radial, estrellas, anillo de carga, hilos de deteccion, fotomultiplicadores y
 * tres anillos giratorios); a la derecha la salida, el ciclo, la placa de estado
 * y, segun el estado, los requisitos o la cuenta atras. Solo dibuja: la logica
 * vive en el menu/bloque.
 */
public final class AppColectorProd implements AppOs {

    // --- Cámara esférica -------------------------------------------------
    private static final int CX = 150, CY = 156, RADIO = 104;
    /** Escala de la camara. */
    private static final float K = 0.68421054F;
    /** Columna derecha: bordes y centro. */
    private static final int C0 = 282, C1 = 576, CC = 426;
    /** Placa de estado. */
    private static final int PLACA_Y0 = 130, PLACA_Y1 = 152;
    /**
     * Built once when the class loads, from a fixed seed, so the star layout is the same on every
     * frame. The chamber code reads e[0] and e[1] as offsets scaled by RADIO, e[2] as the
     * brightness weight and twinkle offset, and e[3] as the twinkle rate.
     */
    private static final float[][] FONDO = DibujoGui.estrellasDeFondo(55, 13L);
    private static final int OSCURA = 0xFF8A5CE0, ISLA = 0xFFDCDDA4;
    // --- Fotomultiplicadores --------------------------------------------
    private static final int PMT = 7, PMT_PASO = 17, PMT_Y = 74;

    /**
     * The only source of machine state; it is read again on every call, so nothing here caches
     * game data.
     */
    private final ColectorMenu menu;
    /** Estado de todas las animaciones de esta estación. */
    private final RelojFino reloj = new RelojFino();

    public AppColectorProd(ColectorMenu menu) {
        this.menu = menu;
    }

    /**
     * These values describe the app to the OS shell; id 1 and icon index 0 identify this screen.
     */
    @Override public int id() { return 1; }
    @Override public String nombre() {
        return Component.translatable("gui.celestech.os.app.produccion").getString();
    }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return 0xFFF5A642; }
    @Override public boolean usaRanurasProduccion() { return true; }

    // =====================================================================
    // Estados y requisitos
    // =====================================================================

    private static final class Requisito {
        /**
         * pista is the suffix of the hint key that shows when this requirement is the first one
         * that fails.
         */
        final Component texto; final boolean ok; final String pista;
        Requisito(Component texto, boolean ok, String pista) {
            this.texto = texto; this.ok = ok; this.pista = pista;
        }
    }

    /**
     * The order of the array matters, because requisitos(g, font, color) uses the first failing
     * entry as its hint. The energy check also counts as met while the machine runs (estado > 0),
     * even at zero energy. The 64 full threshold is the same one used by the column.
     */
    private Requisito[] requisitos() {
        boolean lleno = menu.almacenadas() >= 64;
        return new Requisito[]{
                new Requisito(Component.translatable("gui.celestech.colapsador.req_tier", 5),
                        menu.tier() >= 5, "tier"),
                new Requisito(Component.translatable("gui.celestech.colector.req_end"),
                        menu.enElEnd(), "end"),
                new Requisito(Component.translatable("gui.celestech.colector.req_sitio"),
                        !lleno, "sitio"),
                new Requisito(Component.translatable("gui.celestech.forja.req_energia"),
                        menu.energia() > 0 || menu.estado() > 0, "energia"),
        };
    }

    /**
     * Pause is reported only when the machine is idle; a stopped collector in state 1 or 2 still
     * shows its working state.
     */
    private boolean enPausa() {
        return menu.estado() == 0 && menu.colector.parada();
    }

    /**
     * Only tier and dimension count here; a full store or missing energy is not "waiting".
     */
    private boolean esperando() {
        return menu.tier() < 5 || !menu.enElEnd();
    }

    /**
     * The idle case falls through three checks in order. For example, tier 5 in the End with 64
     * stored gives "lleno", and with 10 stored it gives "sin_energia". "sin_energia" is picked
     * whenever the machine is idle, not waiting and not full.
     */
    public Component textoEstado() {
        if (enPausa()) return Component.translatable("gui.celestech.os.en_pausa");
        String clave = switch (menu.estado()) {
            case 1 -> "acumulando";
            case 2 -> "formada";
            default -> esperando() ? "esperando"
                    : menu.almacenadas() >= 64
                            ? "lleno" : "sin_energia";
        };
        return Component.translatable("gui.celestech.colector.estado." + clave);
    }

    /**
     * Uses the same branch order as textoEstado; the full and no-energy cases share the amber
     * color.
     */
    public int colorEstado() {
        if (enPausa()) return 0xFF8A919B;
        return switch (menu.estado()) {
            case 1 -> 0xFFB06AFF;
            case 2 -> 0xFFE6D2FF;
            default -> esperando() ? 0xFF8A919B : 0xFFFFD27A;
        };
    }

    /**
     * Matches textoEstado case by case, so the icon and the text always describe the same state.
     */
    private PlacaEstadoOs.Icono iconoEstado() {
        if (enPausa()) return PlacaEstadoOs.Icono.PAUSA;
        return switch (menu.estado()) {
            case 1 -> PlacaEstadoOs.Icono.PUNTO;
            case 2 -> PlacaEstadoOs.Icono.PUNTO_GRANDE;
            default -> esperando() ? PlacaEstadoOs.Icono.VACIO
                    : menu.almacenadas() >= 64
                            ? PlacaEstadoOs.Icono.LLENO : PlacaEstadoOs.Icono.AVISO;
        };
    }

    // =====================================================================
    // Pintado
    // =====================================================================

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt,
                        boolean enMonitor) {
        // The target activity is 1.4 when formed, 1.0 when accumulating, 0.25 when paused and 0.12
        // otherwise. Because it can exceed 1, later uses wrap it in Math.min(1, actividad).
        int estado = menu.estado();
        float actividad = reloj.suave("act", estado == 2 ? 1.4F
                : estado == 1 ? 1.0F : enPausa() ? 0.25F : 0.12F, 6);
        // The eased progress drives the ring and the countdown bar; only the percentage label
        // reads the raw value.
        float avance = reloj.suave("avance", menu.avance(), 8);

        // Fondo de la camara y tarjeta de la columna.
        DibujoGui.lote(g, () -> {
            // The chamber backdrop and the column card are batched, then flushed, so they sit
            // under everything the chamber and the column draw later.
            DibujoGui.rect(g, 24, 46, 276, 266, 0xFF0A0D12);
        });
        EstacionProduccionOs.tarjeta(g, 276, 46, 576, 266, 0xFFF5A642);
        DibujoGui.vaciar(g);

        camara(g, font, t, avance, actividad);
        columna(g, font, mxf, myf, avance);
    }

    private void camara(GuiGraphics g, Font font, float t, float avance, float actividad) {
        int estado = menu.estado();
        boolean trabaja = estado > 0;
        // Velocidades de fase animadas: suben y bajan suavemente al cambiar de
        // estado (nunca a saltos).
        float vel = 0.25F + 1.6F * (trabaja ? 1 : 0.2F) + (estado == 2 ? 2.5F : 0);
        // The speed is scaled by min(1, actividad + 0.1). At idle activity 0.12 this is about 0.57
        // × 0.22 ≈ 0.125, so the rings nearly stop.
        float fase = reloj.fase("giro", reloj.suave("vel", vel, 5) * Math.min(1, actividad + 0.1F));
        float faseHilos = reloj.fase("hilos", 0.12F + 0.25F * reloj.suave("hilo", trabaja ? 1 : 0.1F, 5));
        float faseOnda = reloj.fase("onda", 2.2F);
        // A speed of 0 while idle freezes the photomultiplier cycle index, so no new flashes are
        // picked.
        float faseFotones = reloj.fase("fotones", trabaja ? 2 + 6 * menu.velocidadRelativa() : 0);

        // Recorte de la camara.
        DibujoGui.recortar(g, 22, 23, 128, 133);

        // Fondo radial de la camara.
        for (int k = 10; k >= 1; k--) {
            // The discs are drawn from the largest (k = 10) down to the smallest so each one
            // overlays the previous. The outer mix weight k / 10 steps from 1.0 to 0.1, while the
            // inner mix's purple share rises from 0.10 with activity.
            DibujoGui.disco(g, CX, CY,
                    RADIO * k / 10,
                    DibujoGui.mezcla(
                            DibujoGui.mezcla(0xFF0C0A10, 0xFF3A2A60,
                                    0.10F + 0.14F * actividad), 0xFF050407, k / 10.0F));
        }
        // Estrellas de fondo.
        DibujoGui.lote(g, () -> {
            for (float[] e : FONDO) {
                // Star offsets are in units of the chamber radius, so they land inside the sphere
                // area around CX, CY.
                int x = Math.round(CX + e[0] * RADIO);
                int y = Math.round(CY + e[1] * RADIO);
                // Cada punto titila por su cuenta.
                float b = 0.30F + 0.70F * (0.5F + 0.5F * Mth.sin(t * e[3] + e[2] * 10));
                DibujoGui.rect(g, x, y, x + 2, y + 2,
                        DibujoGui.alfa(0xFFFFFFFF,
                                (int) (e[2] * 90 * b)));
            }
        });

        // Pista de carga (anillo de progreso).
        int ra = Math.round(138 * K);
        // ra is round(138 × 0.684) = 94; the grey track is three 1-pixel rings from 93 to 95.
        for (int d = -1; d <= 1; d++) {
            DibujoGui.anillo(g, CX, CY, ra + d, 0xFF23202C, 1);
        }
        DibujoGui.lote(g, () -> {
            // 2π × 94 × 1.5 gives 886 dots. They start at the top (−π/2) and advance clockwise on
            // screen, and the loop stops at the first dot past avance, so at 0.5 about 443 are
            // drawn.
            int puntos = Math.round((float) (Math.PI * 2) * ra * 1.5F);
            for (int i = 0; i < puntos; i++) {
                float f = (float) i / puntos;
                if (f > avance) break;
                float u = f * (float) (Math.PI * 2) - (float) (Math.PI / 2);
                int px = Math.round(CX + Mth.cos(u) * ra);
                int py = Math.round(CY + Mth.sin(u) * ra);
                DibujoGui.rect(g, px - 1, py - 1, px + 2, py + 2,
                        DibujoGui.mezcla(0xFFFF8A1F, 0xFFFFE0B0, f));
            }
        });

        // Hilos de deteccion en espiral hacia el centro.
        DibujoGui.lote(g, () -> {
            // Four spirals a quarter turn apart, each with 181 samples. The radius shrinks from
            // 130 × K ≈ 89 to 12 × K ≈ 8 while the angle turns 3.6 rad.
            int pasos = 180;
            for (int h = 0; h < 4; h++) {
                int ax = -1, ay = -1;
                for (int i = 0; i <= pasos; i++) {
                    float fr = (float) i / pasos;
                    float a = h * (float) (Math.PI / 2) + fr * 3.6F + 0.8F;
                    float r = (118 * (1 - fr) + 12) * K;
                    int px = Math.round(CX + Mth.cos(a) * r);
                    int py = Math.round(CY + Mth.sin(a) * r);
                    // Una ola de brillo recorre cada linea.
                    float ola = Mth.positiveModulo(fr - faseHilos * 3, 1 / 3.0F) * 3;
                    float b = 0.25F + 0.75F * (float) Math.pow(ola, 6);
                    // The sine envelope is zero at both ends of a line. The peak alpha is 210
                    // while working and 60 otherwise.
                    int al = (int) ((trabaja ? 210 : 60) * Mth.sin(fr * (float) Math.PI) * b);
                    // ax ≥ 0 skips the first sample, which has no previous point. Each segment is
                    // filled as the bounding box of the two points plus 2 pixels, which gives a
                    // thick stepped line.
                    if (ax >= 0 && al > 4) {
                        int x0 = Math.min(ax, px), x1 = Math.max(ax, px);
                        int y0 = Math.min(ay, py), y1 = Math.max(ay, py);
                        DibujoGui.rect(g, x0, y0, x1 + 2, y1 + 2,
                                DibujoGui.alfa(OSCURA, al));
                    }
                    // The previous point advances even when a faint segment is skipped, so the
                    // line stays continuous.
                    ax = px; ay = py;
                }
            }
        });
        // Red de fotomultiplicadores y reticula fina.
        fotomultiplicadores(g, estado, faseFotones, actividad);
        // The fine reticle radius is round(62 × K) = 42.
        DibujoGui.anillo(g, CX, CY,
                Math.round(62 * K), 0xFF5C6270, 1);

        // Anillos giratorios.
        giro(g, fase, Math.round(56 * K), 0.92F, 0.0F, 0xFFC5CBD3, actividad);
        // The radii are 38, 36 and 31. The second ring turns backwards at 0.75 speed and the third
        // forwards at half speed, each with its own start offset.
        giro(g, -fase * 0.75F, Math.round(52 * K), 0.45F, 1.1F, 0xFFB9C0C8, actividad);
        giro(g, fase * 0.5F, Math.round(46 * K), 0.7F, 2.2F, 0xFFD0D5DC, actividad);
        // Cúmulo central.
        DibujoGui.brilloSuave(g, CX, CY,
                Math.round(34 * K), OSCURA,
                (int) (60 * Math.min(1, actividad)));
        // The black core has radius 12, inside rings of 16 and 14 whose alpha rises from 120 to
        // 250 and from 90 to 190 with activity.
        DibujoGui.disco(g, CX, CY,
                Math.round(17 * K), 0xFF000000);
        DibujoGui.anillo(g, CX, CY,
                Math.round(24 * K),
                DibujoGui.alfa(0xFFFF8A1F,
                        (int) (120 + 130 * Math.min(1, actividad))), 1);
        DibujoGui.anillo(g, CX, CY,
                Math.round(20 * K),
                DibujoGui.alfa(0xFFFFE0B0,
                        (int) (90 + 100 * Math.min(1, actividad))), 1);

        // Onda expansiva cuando la materia esta formada.
        if (estado == 2) {
            // s is the fraction of the wave phase. The radius grows from round(40 × K) = 27 toward
            // round(130 × K) = 89 while alpha falls from 200 to 0.
            float s = faseOnda % 1;
            DibujoGui.anillo(g, CX, CY,
                    Math.round((40 + 90 * s) * K),
                    DibujoGui.alfa(0xFFFFFFFF, (int) (200 * (1 - s))),
                    1);
        }

        // The clip is released before the bezel, because the bezel and the percentage lie outside
        // the chamber clip.
        DibujoGui.soltarRecorte(g);

        // Blindaje, vidrio y porcentaje (fuera del recorte).
        PoseStack ps = g.pose();
        // Pushing z by 250 puts the bezel above the chamber, and the further 10 puts the text
        // above the bezel; popPose restores the matrix for the column.
        ps.pushPose();
        ps.translate(0, 0, 250);
        AppGeneradorProd.bisel(g, CX, CY, RADIO, Math.min(1, actividad));
        DibujoGui.vaciar(g);
        ps.translate(0, 0, 10);
        if (estado > 0) {
            // This uses raw menu.avance(), so the number can lead the eased ring while it catches
            // up.
            TextoFino.centradoAjustado(g, font, Math.round(menu.avance() * 100) + "%",
                    CX, CY + 50, 70.0F, 0xFFFFB35C, 1.2F);
        }
        ps.popPose();
    }

    /** Filas de tubos fotomultiplicadores que destellan al azar mientras trabaja. */
    private static void fotomultiplicadores(GuiGraphics g, int estado, float fase, float actividad) {
        // Both rows and all fourteen tubes go into one batch.
        DibujoGui.lote(g, () -> {
        for (int fila = 0; fila < 2; fila++) {
            int y = CY + (fila == 0 ? -PMT_Y : PMT_Y);
            // Canaleta.
            DibujoGui.rect(g, CX - PMT / 2 * PMT_PASO - 12, y + (fila == 0 ? -7 : 5),
                    CX + PMT / 2 * PMT_PASO + 12, y + (fila == 0 ? -5 : 7), 0xFF2A2F38);
            for (int i = 0; i < PMT; i++) {
                int x = CX + (i - PMT / 2) * PMT_PASO;
                // n counts whole cycles of the photon phase and dentro is the position within the
                // current one, so a tube picks a new random chance once per cycle.
                int n = (int) Math.floor(fase);
                float dentro = fase - n;
                // Pulso esporádico: en una parte de los ciclos hay destello, en
                // puntos y momentos distintos por fila y posición.
                long semilla = n * 31L + fila * 7 + i;
                // This gives a value in [0, 1) that is fixed for each cycle, row and tube. Below
                // 0.18 the tube flashes, so about 18% flash each cycle.
                float azar = Mth.positiveModulo(Mth.sin(semilla * 12.9898F) * 43758.547F, 1);
                float luz = estado > 0 && azar < 0.18F
                        ? (float) Math.exp(-dentro * 6) : 0;
                // When the matter is formed, every tube glows at 0.85 or more.
                if (estado == 2) luz = Math.max(luz, 0.85F);
                int cara = DibujoGui.mezcla(0xFF1A1F27, 0xFFFFE6B8, luz);
                DibujoGui.disco(g, x, y, 6, 0xFF3A414C);
                DibujoGui.disco(g, x, y, 4, cara);
                // The glow is drawn only above 0.05; otherwise an active chamber shows a small
                // dark pip instead.
                if (luz > 0.05F) {
                    DibujoGui.brilloSuave(g, x, y, 12, 0xFFFFC27A, (int) (110 * luz));
                } else if (actividad > 0.2F) {
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1, 0xFF2C333D);
                }
            }
        }
        });
    }

    /** Un anillo de puntos 3D giratorio. */
    private static void giro(GuiGraphics g, float ang, int radio, float inclinacion,
                             float fase, int color, float actividad) {
        DibujoGui.lote(g, () -> {
        // The dot count scales with the radius, so a radius of 38 uses 266 dots.
        int puntos = radio * 7;
        // The ring rotates about the vertical axis: x shrinks by cos, and z (depth) is used only
        // to pick brightness. The inclination squashes y to tilt the ring.
        float ca = Mth.cos(ang + fase), sa = Mth.sin(ang + fase);
        for (int i = 0; i < puntos; i++) {
            float u = i * (float) (Math.PI * 2) / puntos;
            float x = Mth.cos(u) * radio * ca;
            float z = Mth.cos(u) * radio * sa;
            float y = Mth.sin(u) * radio * inclinacion;
            int px = Math.round(CX + x);
            int py = Math.round(CY + y);
            // Iluminación: los puntos del lado cercano se ven más brillantes.
            int a = (int) ((z > 0 ? 220 : 80) * (0.6F + 0.4F * Math.min(1, actividad)));
            DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(color, a));
        }
        // Cuatro marcas mayores que giran con el anillo.
        for (int l = 0; l < 4; l++) {
            // The four markers sit at the quarter angles of the same ring, so they move with the
            // dots.
            float u = l * (float) (Math.PI / 2);
            float x = Mth.cos(u) * radio * ca;
            float z = Mth.cos(u) * radio * sa;
            float y = Mth.sin(u) * radio * inclinacion;
            int px = Math.round(CX + x);
            int py = Math.round(CY + y);
            DibujoGui.rect(g, px - 2, py - 2, px + 3, py + 3, DibujoGui.alfa(0xFFFF8A1F,
                    (int) ((z > 0 ? 230 : 100) * (0.6F + 0.4F * Math.min(1, actividad)))));
        }
        });
    }

    // =====================================================================
    // Columna de estado
    // =====================================================================

    private void columna(GuiGraphics g, Font font, int mxf, int myf, float avance) {
        int n = menu.almacenadas();
        boolean lleno = n >= 64;
        int xs = C0 + 16;
        // The output slot sits at 298, 64, below the title that is drawn 10 pixels higher.
        int ys = 40 + 24;

        // Ranura de salida.
        DibujoGui.lote(g, () ->
                EstacionProduccionOs.slot36(g, xs, ys,
                        menu.estado() == 2 ? OSCURA : lleno ? 0xFFFF6A5A : 0));
        DibujoGui.vaciar(g);
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.colector.salida").getString(),
                xs + 18, ys - 10, 60, 0xFF8A919B, 0.85F);

        // Text starts at 344, to the right of the 36-pixel slot; its wrap width runs to C1 − 6.
        int xt = xs + 46;
        TextoFino.ajustado(g, font,
                Component.translatable("item.celestech.dark_matter").getString(),
                xt, ys + 2, C1 - 6 - xt, 0xFFFFD2A0, 0.95F);
        TextoFino.dibujar(g, font, n + " / 64", xt, ys + 14,
                lleno ? 0xFFFF6A5A : 0xFFC9A8FF, 1.25F);
        InstrumentosFinos.barraSegmentada(g, xt, ys + 30, C1 - 6, ys + 35,
                16, n / 64.0F,
                0xFF7A4FD0, 0xFFC9A8FF);
        // The seconds are shown as m:ss, so 125 becomes "2:05".
        int ciclo = menu.segundosPorMateria();
        TextoFino.centradoAjustado(g, font,
                Component.translatable("gui.celestech.colector.por_materia",
                        (ciclo / 60) + ":" + String.format("%02d", ciclo % 60)).getString(),
                CC, 112, C1 - C0 - 16, 0xFFB9A6D8, 0.95F);

        // Placa de estado.
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        // The color is computed once and reused by the plate and by the requirement hint.
        int color = colorEstado();
        // encima reports whether the cursor is over the plate; the label it triggers is drawn at
        // the end.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, C1 - 6, PLACA_Y1,
                textoEstado().getString(), color, iconoEstado(), apagada,
                menu.estado() > 0, mxf, myf);

        // The requirement list shows only when idle and not paused; a paused machine shows the
        // running panel.
        if (menu.estado() == 0 && !enPausa()) {
            requisitos(g, font, color);
        } else {
            enMarcha(g, font, avance);
        }
        // The label is drawn last so it covers the panel below the plate.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    /** Panel "en marcha": cuenta atras, velocidad, alcance y consumo. */
    private void enMarcha(GuiGraphics g, Font font, float avance) {
        // The countdown uses the same m:ss format as the cycle length.
        int seg = menu.segundosRestantes();
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.colector.siguiente").getString(),
                C0, 164, 0xFF8A919B, 0.9F);
        TextoFino.derecha(g, font, (seg / 60) + ":" + String.format("%02d", seg % 60),
                C1 - 6, 162, 0xFFFFD2A0, 1.2F);
        // This is the 24-segment countdown bar, filled from the eased progress.
        InstrumentosFinos.barraSegmentada(g, C0, 178, C1 - 6, 186, 24, avance,
                0xFFFF8A1F, 0xFFFFD2A0);
        // Instrumento de alcance: posicion entre la isla y "lejos" segun la
        // velocidad relativa.
        float v = Mth.clamp(menu.velocidadRelativa(), 0.01F, 1);
        // Clamping v to at least 0.01 keeps 1 / v finite. v = 1 gives lejos 1, v = 0.5 gives 0.75,
        // and v = 0.2 or below gives 0.
        float lejos = Mth.clamp(1 - (1 / v - 1) / 4, 0, 1);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.colector.velocidad").getString(),
                C0, 198, 0xFF8A919B, 0.9F);
        // The percentage shown is the clamped speed, so it never reads below 1%.
        TextoFino.derecha(g, font, Math.round(v * 100) + "%", C1 - 6, 198, 0xFFC9A8FF, 0.9F);

        // The track runs from 292 to 564 at y = 218.
        int x0 = C0 + 10, x1 = C1 - 12, y = 218;
        int xm = Math.round(Mth.lerp(lejos, x0, x1));
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y - 1, x1, y + 1, 0xFF2A2F38);
            // Tramo recorrido, en degradado.
            for (int x = x0; x < xm; x++) {
                DibujoGui.rect(g, x, y - 1, x + 1, y + 1,
                        DibujoGui.mezcla(0xFF4A2F80, 0xFFB06AFF,
                                (x - x0) / (float) Math.max(1, x1 - x0)));
            }
            // Isla.
            DibujoGui.disco(g, x0, y, 6, ISLA);
            DibujoGui.disco(g, x0, y, 3,
                    DibujoGui.mezcla(ISLA, 0xFF8A8C5A, 0.5F));
            // Marca del extremo lejano.
            DibujoGui.rect(g, x1 - 1, y - 5, x1 + 1, y + 5, 0xFF5A626C);
            // Marcador de la posicion actual.
            DibujoGui.rect(g, xm - 3, y - 7, xm + 3, y - 1, 0xFFFF8A1F);
            // The stem below the marker head points at the track.
            DibujoGui.rect(g, xm - 1, y - 1, xm + 1, y + 4, 0xFFFF8A1F);
        });
        // The shapes are flushed before the labels so the text is not hidden by the batch.
        DibujoGui.vaciar(g);
        TextoFino.dibujar(g, font,
                Component.translatable("gui.celestech.colector.isla").getString(),
                C0, 228, 0xFF7C8591, 0.8F);
        TextoFino.derecha(g, font,
                Component.translatable("gui.celestech.colector.lejos").getString(),
                C1 - 6, 228, 0xFF7C8591, 0.8F);
        // The consumption shown is the constant 4000 passed to the translation.
        TextoFino.derecha(g, font,
                Component.translatable("gui.celestech.colapsador.consumo",
                        4000).getString(),
                C1 - 6, 246, 0xFF8A919B, 0.85F);
    }

    /** Lista de requisitos con su marca y la pista del primero que falta. */
    private void requisitos(GuiGraphics g, Font font, int color) {
        Requisito[] r = requisitos();
        String falla = null;
        for (int i = 0; i < r.length; i++) {
            // The rows are 13 pixels apart, at y 162, 175, 188 and 201.
            int y = 162 + i * 13;
            boolean ok = r[i].ok;
            final boolean okF = ok; final int yF = y;
            // Each mark is batched on its own, between the text draws of each row.
            DibujoGui.lote(g, () -> marca(g, 284, yF, okF));
            TextoFino.ajustado(g, font, r[i].texto.getString(), C0 + 18, y + 1,
                    C1 - C0 - 26, ok ? 0xFFC8CDD3 : 0xFFB0868A, 0.85F);
            // La primera condicion que falla da la pista.
            if (!ok && falla == null) falla = r[i].pista;
        }
        // Shapes still queued are flushed before the hint.
        DibujoGui.vaciar(g);
        // Pista del primer requisito que falla, o "ok" en verde si no falta nada.
        PlacaEstadoOs.pista(g, font,
                Component.translatable("gui.celestech.colector.pista."
                        + (falla == null ? "ok" : falla)).getString(),
                CC, 230, C1 - C0 - 16, falla == null ? 0xFF8FE3A8 : color, 2);
    }

    /** Marca de requisito dibujada con rectangulos: palomita verde si se
     *  cumple, cruz roja si no. */
    private static void marca(GuiGraphics g, int x, int y, boolean ok) {
        // The check is five 2×2 blocks in a short stroke then a long stroke; the cross draws both
        // 10×10 diagonals in 2×2 steps.
        if (ok) {    // palomita gruesa
            DibujoGui.rect(g, x, y + 4, x + 2, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 2, y + 6, x + 4, y + 8, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 4, y + 4, x + 6, y + 6, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 6, y + 2, x + 8, y + 4, 0xFF8FE3A8);
            DibujoGui.rect(g, x + 8, y, x + 10, y + 2, 0xFF8FE3A8);
        } else {     // una X (cruz) en rojo
            for (int k = 0; k < 5; k++) {
                DibujoGui.rect(g, x + k * 2, y + k * 2, x + k * 2 + 2, y + k * 2 + 2, 0xFFFF6A5A);
                DibujoGui.rect(g, x + 8 - k * 2, y + k * 2, x + 10 - k * 2, y + k * 2 + 2, 0xFFFF6A5A);
            }
        }
    }

    // =====================================================================
    // Control
    // =====================================================================

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // The click is forwarded with the machine position and the packed OS state; the right edge
        // C1 − 6 matches the one used to draw the plate.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), C1 - 6, PLACA_Y0, PLACA_Y1,
                mxf, myf, boton);
    }
}
