/*
 * Draws a sky-tracking app for a desktop-style screen and turns clicks into machine actions sent
 * to the server. Each frame, dibujar reads the client trajectory calendar and the menu state, then
 * draws four things: a polar sky map with a rotating sweep, a camera viewer with a 3D model, a
 * data sheet that fills in as scanning progresses, and signal, progress and button controls.
 * dibujarPlanisferio resets and recomputes `encima`, the id of the trajectory nearest the cursor.
 * notaBolido and alClic then read that value, so a click acts on what the latest map pass found
 * under the mouse. The reticle position in miraX/miraY carries over between frames so it can ease
 * toward the selected trajectory.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Planisferio;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.meteorito.MeteoritoModelo;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TipoMeteorito;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AppAntenaRastreoProd implements AppOs {

    private static final int ACENTO_RADAR = 0xFFF5A642;
    /**
     * Centre and radius, in GUI pixels, of the polar sky map; radio() and posicion() project
     * altitude and azimuth onto this circle.
     */
    private static final int CX = 138, CY = 166, R = 86;
    /**
     * Corners of the camera viewer; the background stars, noise, scan line and model are all
     * placed relative to this box.
     */
    private static final int VX0 = 268, VY0 = 70, VX1 = 408, VY1 = 156;
    private static final int FX = 416, FY = 70;
    /**
     * Button rectangles, shared by dibujarBoton for drawing and by alClic for hit tests, so both
     * agree on where each button is.
     */
    private static final int BX_FIJAR_0 = 368, BY_BTN_0 = 228, BX_FIJAR_1 = 464, BY_BTN_1 = 256;
    private static final int BX_LIB_0 = 472, BX_LIB_1 = 566;

    /**
     * Fixed seeds keep the star fields identical every frame. Entries are read as a normalized x/y
     * position, a brightness that also offsets the twinkle phase, and a twinkle frequency.
     */
    private static final float[][] FONDO_MAPA = DibujoGui.estrellasDeFondo(75, 1L);
    private static final float[][] FONDO_VISTA = DibujoGui.estrellasDeFondo(36, 2L);

    private final AntenaRastreoMenu menu;
    /**
     * Id of the hovered trajectory, or -1 for none; written by dibujarPlanisferio and read by
     * notaBolido and alClic.
     */
    private int encima = -1;
    /**
     * Eased reticle position; mirando records that it has been initialised, so the first frame
     * with a selection snaps instead of sliding in from 0,0.
     */
    private float miraX, miraY;
    private boolean mirando;

    public AppAntenaRastreoProd(AntenaRastreoMenu menu) {
        this.menu = menu;
    }

    @Override public int id() { return 1; }
    @Override public String nombre() { return AntenaDatosCliente.tr("titulo"); }
    @Override public int indiceIcono() { return 0; }
    @Override public int colorAcento() { return ACENTO_RADAR; }

    @Override public boolean usaRanurasProduccion() { return true; }

    @Override
    public String insignia() {
        // No badge without an active shower; otherwise the in-orbit count at the current tick,
        // hidden when it is zero.
        if (!menu.tieneLluvia()) return null;
        int n = AntenaDatosCliente.enOrbitaAhora(AntenaDatosCliente.tick(0f));
        return n > 0 ? String.valueOf(n) : null;
    }

    @Override
    public int colorInsignia() {
        // Evaluates to green whenever a target is set (objetivo >= 0), whatever the signal
        // quality; otherwise the radar accent.
        return menu.objetivo() >= 0 && menu.calidad() > 0f || menu.objetivo() >= 0
                ? 0xFF58D68D : ACENTO_RADAR;
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float tiempo = AntenaDatosCliente.tick(pt);
        TrayectoriaBolido sel = AntenaDatosCliente.elegido(menu);
        // On a monitor the mouse is moved to -1000 so no button hover fires and the map hit test
        // (squared distance under 120) never matches.
        int mrx = enMonitor ? -1000 : mxf, mry = enMonitor ? -1000 : myf;

        // ── Chasis ──
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.tarjeta(g, 24, 46, 252, 266, ACENTO_RADAR);   // mapa
            EstacionProduccionOs.tarjeta(g, 260, 46, 576, 162, ACENTO_RADAR);  // cámara
            DibujoGui.rect(g, 260, 168, 576, 266, 0xFF0E131A);                 // piso
            DibujoGui.rect(g, 260, 168, 576, 170, ACENTO_RADAR);
            DibujoGui.rect(g, 260, 265, 576, 266, 0xFF28303C);
            EstacionProduccionOs.slot36(g, 286, 186, menu.tieneCartucho() ? ACENTO_RADAR : 0);
        });

        // ── Cabecera ──
        TextoFino.dibujar(g, font, AntenaDatosCliente.tr("titulo"), 34f, 52f, ACENTO_RADAR, 1.0f);
        if (menu.tieneLluvia()) {
            int n = AntenaDatosCliente.enOrbitaAhora(tiempo);
            TextoFino.derechaAjustado(g, font, AntenaDatosCliente.tr("en_orbita", n), 244f, 53f, 120,
                    n > 0 ? 0xFF8FE3A8 : 0xFF8A919B, 0.95f);
        } else {
            TextoFino.derechaAjustado(g, font, AntenaDatosCliente.tr("est_sin_lluvia"), 244f, 53f, 120,
                    0xFF8A919B, 0.95f);
        }
        if (sel != null) {
            // Ids are shown 1-based with two digits, e.g. id 4 gives "B-05".
            TextoFino.dibujar(g, font, String.format("B-%02d", sel.id() + 1), 270f, 52f, ACENTO_RADAR, 1.0f);
            // Power is bucketed into tier dots: above 0.85 gives 3, above 0.72 gives 2, anything
            // else 1 (e.g. 0.80 gives 2).
            puntosTierFino(g, 566, 52, sel.potencia() > 0.85f ? 3 : sel.potencia() > 0.72f ? 2 : 1);
        } else {
            TextoFino.dibujar(g, font, AntenaDatosCliente.tr("sin_objetivo"), 270f, 52f, 0xFF8A919B, 0.95f);
        }

        // ── Planisferio ──
        if (level != null) {
            // encima is only refreshed here, so without a level it keeps its last value.
            dibujarPlanisferio(g, font, level, pt, t, tiempo, sel, mrx, mry);
            dibujarVisorYFicha(g, font, t, tiempo, pt, sel);
        }
        dibujarControles(g, font, tiempo, sel, mrx, mry);
        // Drawn last so the tooltip sits above every other element.
        if (encima >= 0 && !enMonitor) notaBolido(g, font, mrx, mry, tiempo);
    }

    private void dibujarPlanisferio(GuiGraphics g, Font font, ClientLevel level, float pt, float a, float t,
                                    TrayectoriaBolido sel, int mx, int my) {
        // Star brightness is doubled and clamped, so brightness 0.25 gives dia 0.5, and anything
        // from 0.5 up counts as full night (dia 0).
        float dia = 1f - Mth.clamp(level.getStarBrightness(pt) * 2f, 0f, 1f);
        int cenit = DibujoGui.mezcla(0xFF1E140A, 0xFF3A2410, dia);
        int horizonte = DibujoGui.mezcla(0xFF080605, 0xFF1A1008, dia);
        // Discs are painted largest first so each smaller one covers the previous, giving blend
        // factors from 1 at the rim (k=8) down to 1/8 at the centre.
        for (int k = 8; k >= 1; k--) {
            DibujoGui.disco(g, CX, CY, R * k / 8, DibujoGui.mezcla(cenit, horizonte, k / 8f));
        }
        DibujoGui.lote(g, () -> {
            for (float[] e : FONDO_MAPA) {
                // Scaled by 0.96 R so stars stay just inside the rim.
                int x = Math.round(CX + e[0] * R * 0.96f), y = Math.round(CY + e[1] * R * 0.96f);
                // Twinkle factor stays within 0.35..1, so a star never fades out completely.
                float b = 0.35f + 0.65f * (0.5f + 0.5f * Mth.sin(a * e[3] + e[2] * 10f));
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (140 * e[2] * b)));
            }
            // Dotted spokes every 30 degrees, a dot every 5 px from radius 6; x uses sin and y
            // uses -cos, so angle 0 points up (north) and angles grow clockwise.
            for (int ang = 0; ang < 360; ang += 30) {
                float ra = ang * Mth.DEG_TO_RAD;
                for (int r = 6; r < R; r += 5) {
                    int px = CX + Math.round(Mth.sin(ra) * r), py = CY - Math.round(Mth.cos(ra) * r);
                    DibujoGui.rect(g, px, py, px + 1, py + 1, 0x30FFB070);
                }
            }
        });
        // Círculos de altura y horizonte.
        DibujoGui.anillo(g, CX, CY, radio(30), 0x40FFB070, 3);
        // Altitude rings at 30 and 60 degrees; radio(60) = round(30/90 * 86) = 29 px from the
        // centre.
        DibujoGui.anillo(g, CX, CY, radio(60), 0x40FFB070, 3);
        // Red ring at 5 degrees altitude, radio(5) = round(85/90 * 86) = 81 px, just inside the
        // horizon.
        DibujoGui.anillo(g, CX, CY, radio(5), 0x90FF5A5A, 4);
        // Sweep angle in radians; it advances 1.4 rad per unit of a and is also used below to time
        // each blip's flash.
        float barrido = a * 1.4f;
        DibujoGui.lote(g, () -> {
            // 36 trailing lines, each 0.03 rad behind the last, with alpha 130*exp(-k/9): 130 at
            // the leading edge and about 47 at k=9.
            for (int k = 0; k < 36; k++) {
                float ang = barrido - k * 0.03f;
                int al = (int) (130 * Math.exp(-k / 9.0));
                for (float r = 3f; r < R; r += 2f) {
                    int px = CX + Math.round(Mth.sin(ang) * r), py = CY - Math.round(Mth.cos(ang) * r);
                    // Alpha goes into the top byte over a fixed orange RGB.
                    DibujoGui.rect(g, px, py, px + 2, py + 2, (al << 24) | 0xFF9A3A);
                }
            }
        });
        DibujoGui.anillo(g, CX, CY, R, 0xFFFF9A3A, 1);
        DibujoGui.anillo(g, CX, CY, R + 2, 0x60FF9A3A, 1);
        TextoFino.centrado(g, font, PuntosCardinales.norte(), CX, 85f, 0xFFFF9A3A, 1.15f);
        TextoFino.centrado(g, font, PuntosCardinales.sur(), CX, 238f, 0xFFFF9A3A, 1.15f);
        TextoFino.dibujar(g, font, PuntosCardinales.oeste(), 58f, 161f, 0xFFFF9A3A, 1.15f);
        TextoFino.dibujar(g, font, PuntosCardinales.este(), 211f, 161f, 0xFFFF9A3A, 1.15f);

        // Counters reset every pass. mejor is a squared-distance limit, so only trajectories
        // within about 10.9 px of the cursor can become encima.
        int enOrbita = 0;
        encima = -1;
        float mejor = 120f;
        int[] posSel = null;
        boolean lluvia = menu.tieneLluvia();
        if (lluvia) for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente()) {
            // Skips trajectories that are not in flight or are below the horizon.
            if (!b.enVuelo(t) || b.elevacion(t) < 0f) continue;
            // Designated (falling) trajectories are not counted in orbit and cannot be hovered.
            boolean cae = b.designado();
            if (!cae) enOrbita++;
            float prog = AntenaDatosCliente.escaneado(menu, b.id());
            // A trajectory counts as known at 20% scanned; the viewer and tooltip use the same 0.2
            // threshold.
            boolean conocido = prog >= 0.2f;
            int color = cae ? 0xFFFF7A3A : conocido ? 0xFF000000 | b.tipo().color() : 0xFFB8BEC8;
            int[] p = posicion(b.direccion(t));
            // Estela tenue.
            DibujoGui.lote(g, () -> {
                for (int k = 5; k >= 1; k--) {
                    // Trail of five earlier positions spaced 36 ticks apart, skipped before the
                    // start time. Alpha is max(18, 110 - 18k): 92 for the newest dot, 20 for the
                    // oldest.
                    float tk = t - k * 36f;
                    if (tk < b.inicio()) continue;
                    int[] q = posicion(b.direccion(tk));
                    DibujoGui.rect(g, q[0], q[1], q[0] + 2, q[1] + 2, DibujoGui.alfa(color, Math.max(18, 110 - k * 18)));
                }
            });
            // Destello cuando el barrido pasa sobre el bólido.
            float angulo = (float) Math.atan2(p[0] - CX, -(p[1] - CY));
            // How far the sweep has passed this blip, wrapped to 0..2π. atan2(dx, -dy) matches the
            // spoke convention (0 is up). ping is 1 just after the sweep passes and about 0.27 one
            // radian later.
            float tras = Mth.positiveModulo(barrido - angulo, 6.2831855f);
            float ping = (float) Math.exp(-tras * 1.3);
            int tam = cae ? 3 : 2;
            DibujoGui.brillo(g, p[0], p[1], tam + 3 + Math.round(ping * 3f), DibujoGui.alfa(color, (int) (50 + 110 * ping)));
            DibujoGui.brillo(g, p[0], p[1], tam, color);
            DibujoGui.rect(g, p[0], p[1], p[0] + 2, p[1] + 2, 0xFFFFFFFF);
            // Small mark next to unknown, non-falling blips.
            if (!conocido && !cae) DibujoGui.rect(g, p[0] + 4, p[1] - 5, p[0] + 6, p[1] - 3, 0xC0FFFFFF); // "?"
            if (cae) {
                // The impact heading is flattened onto the horizontal plane (y set to 0) before
                // mapping, then marked with pulsing corner brackets.
                Vec3 h = b.rumboImpacto();
                int[] ph = posicion(new Vec3(h.x, 0, h.z));
                esq(g, ph[0], ph[1], 3 + Math.round(1.8f * Mth.sin(a * 6f)), 0xFFFF5A3A);
            }
            if (sel != null && sel.id() == b.id()) posSel = p;
            // Squared cursor distance; the loop keeps the nearest non-falling blip under mejor.
            float dist = (float) (mx - p[0]) * (mx - p[0]) + (float) (my - p[1]) * (my - p[1]);
            if (dist < mejor && !cae) { mejor = dist; encima = b.id(); }
        }
        // La retícula sigue al seleccionado poco a poco.
        if (posSel != null) {
            // After snapping once, the reticle closes 25% of the remaining gap each frame: a 40 px
            // gap becomes 30, then 22.5.
            if (!mirando) { miraX = posSel[0]; miraY = posSel[1]; mirando = true; }
            miraX += (posSel[0] - miraX) * 0.25f;
            miraY += (posSel[1] - miraY) * 0.25f;
            reticula(g, font, new int[]{Math.round(miraX), Math.round(miraY)}, a, sel);
        } else mirando = false;
        // Marca del bólido bajo el cursor.
        if (encima >= 0 && (sel == null || encima != sel.id())) {
            TrayectoriaBolido b = GestorLluviaMeteoritos.bolidoCliente(encima);
            if (b != null) {
                int[] p = posicion(b.direccion(t));
                esq(g, p[0], p[1], 7, 0xC0FFFFFF);
            }
        }
        // The empty message needs an active shower, nothing in orbit, and no calendar entry in
        // flight at all, including ones below the horizon or falling.
        if (lluvia && enOrbita == 0 &&
                GestorLluviaMeteoritos.calendarioCliente().stream().noneMatch(b -> b.enVuelo(t))) {
            TextoFino.centrado(g, font, AntenaDatosCliente.tr("sin_bolidos"), CX, CY - 6, 0xFF8A919B, 1.15f);
        }
    }

    /** Línea + retícula + etiqueta del bólido fijado. */
    private void reticula(GuiGraphics g, Font font, int[] p, float a, TrayectoriaBolido sel) {
        // Dashed line from the map centre toward the reticle, one dot every 5 px, stopping 10 px
        // short of it.
        float dx = p[0] - CX, dy = p[1] - CY, largo = Mth.sqrt(dx * dx + dy * dy);
        DibujoGui.lote(g, () -> {
            for (float s = 0f; s < largo - 10f; s += 5f) {
                int px = Math.round(CX + dx * s / largo), py = Math.round(CY + dy * s / largo);
                DibujoGui.rect(g, px, py, px + 2, py + 2, 0x70FF9A3A);
            }
        });
        // Reticle half-size pulses between about 8 and 13 px.
        int r = 10 + Math.round(2.5f * Mth.sin(a * 5f));
        esq(g, p[0], p[1], r, 0xFFFF9A3A);
        // Expanding ring only while scanning is incomplete (progreso under 1000) and there is
        // signal. f cycles 0..1 as the radius shrinks 22 to 6 and it fades.
        if (menu.progreso() < 1000 && menu.calidad() > 0f) {
            float f = (a * 0.9f) % 1f;
            DibujoGui.anillo(g, p[0], p[1], Math.round(22 - 16 * f), DibujoGui.alfa(0xFFFF9A3A, (int) (220 * (1 - f))), 1);
        }
        // progreso is in thousandths, shown as a percent: 735 gives 74%.
        String nombre = String.format("B-%02d %d%%", sel.id() + 1, Math.round(menu.progreso() / 10f));
        float w = font.width(nombre) * 1.05f;
        int x = p[0] + 14, y = p[1] - 18;
        // The label flips to the left of the reticle if it would pass x 224, and moves below it if
        // it would rise above y 90.
        if (x + w > 224) x = Math.round(p[0] - 14 - w);
        if (y < 90) y = p[1] + 10;
        g.fill(x - 3, y - 2, Math.round(x + w + 3), y + 12, 0xB014100C);
        TextoFino.dibujar(g, font, nombre, x, y, 0xFFFF9A3A, 1.05f);
    }

    private void dibujarVisorYFicha(GuiGraphics g, Font font, float a, float t, float pt, TrayectoriaBolido b) {
        // Progress here comes from the menu's single counter, not the per-id scan used on the map.
        float prog = b == null ? 0f : menu.progreso() / 1000f;
        boolean conocido = b != null && prog >= 0.2f;
        int tinte = b == null ? 0xFF2A1A0C : conocido ? 0xFF000000 | b.tipo().color() : 0xFF5A6070;
        // Marco + cielo del tipo.
        g.fill(VX0 - 1, VY0 - 1, VX1 + 1, VY1 + 1, 0xFF2A323D);
        // Viewer sky is a vertical gradient from 10% to 26% of the type tint over near-black.
        g.fillGradient(VX0, VY0, VX1, VY1, DibujoGui.mezcla(0xFF03050A, tinte, 0.10f), DibujoGui.mezcla(0xFF03050A, tinte, 0.26f));
        DibujoGui.lote(g, () -> {
            for (float[] s : FONDO_VISTA) {
                // Star coordinates in -1..1 are mapped to 0..1 across the viewer box.
                int x = VX0 + Math.round((s[0] * 0.5f + 0.5f) * (VX1 - VX0));
                int y = VY0 + Math.round((s[1] * 0.5f + 0.5f) * (VY1 - VY0));
                float br = 0.4f + 0.6f * (0.5f + 0.5f * Mth.sin(a * s[3] + s[2] * 9f));
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (160 * s[2] * br)));
            }
            for (int i = 1; i < 5; i++) { // líneas de horizonte
                // Horizon lines sit 3, 12, 27 and 48 px above the bottom (3·i²), bunching toward
                // the horizon.
                DibujoGui.rect(g, VX0, VY1 - i * i * 3, VX1, VY1 - i * i * 3 + 1, DibujoGui.alfa(tinte, 24));
            }
        });
        int cx = (VX0 + VX1) / 2, cy = (VY0 + VY1) / 2;
        if (b == null) {
            TextoFino.centradoAjustado(g, font, AntenaDatosCliente.tr("sin_objetivo"), cx, cy - 5,
                    VX1 - VX0 - 12, 0xFF8A919B, 1.05f);
        } else if (conocido) {
            DibujoGui.brilloSuave(g, cx, cy + 4, 38, tinte, 44);
        } else {
            // The seed changes 14 times per unit of a, so the static holds still between steps
            // instead of re-rolling every frame.
            Random r = new Random((long) (a * 14f) * 31L);
            DibujoGui.lote(g, () -> {
                for (int i = 0; i < 110; i++) {
                    // max(1, ...) keeps the nextInt bound positive.
                    int x = VX0 + r.nextInt(Math.max(1, VX1 - VX0 - 4)), y = VY0 + r.nextInt(Math.max(1, VY1 - VY0 - 2));
                    int v = 70 + r.nextInt(140);
                    DibujoGui.rect(g, x, y, x + 3, y + 2, 0x40000000 | (v << 16) | (v << 8) | v);
                }
            });
            // The weak-signal label blinks: shown while sin(7a) exceeds -0.3.
            if (Mth.sin(a * 7f) > -0.3f) TextoFino.centradoAjustado(g, font, AntenaDatosCliente.tr("senal_debil"),
                    cx, VY1 - 24, VX1 - VX0 - 10, 0xFFB8BEC8, 0.95f);
        }
        // Líneas de barrido del visor.
        DibujoGui.lote(g, () -> { for (int y = VY0; y < VY1; y += 4) DibujoGui.rect(g, VX0, y, VX1, y + 1, 0x18000000); });
        if (b != null && menu.progreso() < 1000 && menu.calidad() > 0f) {
            // Scan line position repeats across the viewer height every 1/0.6 units of a.
            int y = VY0 + Math.round(((a * 0.6f) % 1f) * (VY1 - VY0));
            g.fillGradient(VX0, y - 8, VX1, y, 0x00FF9A3A, 0x40FF9A3A);
            g.fill(VX0, y, VX1, y + 1, 0xB0FF9A3A);
        }
        // Modelo 3D.
        if (b != null) {
            // This clip must be closed by soltarRecorte before anything else is drawn outside the
            // viewer.
            DibujoGui.recortar(g, VX0 / 2, VY0 / 2, VX1 / 2, VY1 / 2);
            // Heat is clamped to 0.25..1; brilloBase 0.5 gives 0.25 + 0.45 = 0.7.
            float calor = Mth.clamp(0.25f + 0.9f * b.brilloBase(t), 0.25f, 1f);
            if (conocido) {
                int luz = DibujoGui.mezcla(0xFFFFB060, tinte, 0.3f);
                MeteoritoModelo.dibujar(g, cx, cy + 4, 68f, b.tipo().id(), luz, calor, pt);
            } else {
                // Shake amplitude falls linearly from 1.4 at 0% scanned to 0 at 20% (0.7 at 10%),
                // and the offsets are doubled when applied.
                float temblor = (1f - prog / 0.2f) * 1.4f;
                int dx = Math.round(Mth.sin(a * 41f) * temblor), dy = Math.round(Mth.cos(a * 37f) * temblor * 0.6f);
                MeteoritoModelo.dibujar(g, cx + dx * 2, cy + 4 + dy * 2, 68f, "desconocido", 0xFF8A93A0, 0.45f, pt);
            }
            DibujoGui.soltarRecorte(g);
            // Altura y acimut bajo el visor.
            Vec3 d = b.direccion(t);
            String pos = AntenaDatosCliente.tr("posicion", Math.round(Cielo.altura(d)),
                    Math.round(Cielo.acimut(d)));
            g.fill(VX0 + 2, VY1 - 14, VX1 - 2, VY1 - 1, 0x99000000);
            TextoFino.ajustado(g, font, pos, VX0 + 6, VY1 - 12, VX1 - VX0 - 12, 0xFFD0A878, 0.88f);
        }
        DibujoGui.esquinasCaja(g, VX0 + 2, VY0 + 2, VX1 - 3, VY1 - 3, 8, 0xB0FF9A3A);

        // ── Ficha técnica / clasificación progresiva ──
        if (b == null) {
            TextoFino.ajustado(g, font, AntenaDatosCliente.tr("elige_en_mapa"), FX, FY + 4,
                    152, 0xFFB08A60, 1.0f);
            int prox = AntenaDatosCliente.enOrbitaAhora(t);
            if (menu.tieneLluvia() && prox > 0)
                TextoFino.ajustado(g, font, AntenaDatosCliente.tr("en_orbita", prox), FX, FY + 22,
                        152, 0xFF8A919B, 0.95f);
            return;
        }
        Component nombre = conocido ? b.tipo().componente()
                : Component.translatable("pantalla.celestech.antena_rastreo.senal_desconocida");
        TextoFino.ajustado(g, font, nombre.getString(), FX, FY, 152, conocido ? 0xFFFFFFFF : 0xFFB8BEC8, 1.15f);
        TipoMeteorito tipo = b.tipo();
        boolean tierBajo = AntenaDatosCliente.tierBajo(menu, b);
        String[] textos = {
                AntenaDatosCliente.tr("rareza", tipo.rareza().componente().getString()),
                tierBajo
                        ? AntenaDatosCliente.tr("tier_bajo", tipo.tierMinimo(), menu.antena.getTier())
                        : AntenaDatosCliente.tr("tier_pide", tipo.tierMinimo()),
                tipo.bloqueNucleo().getName().getString(),
                tipo.bloqueSecundario().getName().getString()};
        int[] colores = {tipo.rareza().color(), tierBajo ? 0xFFFF6A5A : 0xFF8FE3A8,
                0xFF000000 | tipo.color(), DibujoGui.mezcla(0xFF000000 | tipo.color(), 0xFF808890, 0.45f)};
        int pNucleo = tipo.porcentajeNucleo();
        // Core and secondary shares always sum to 100; the first two rows have no bar, so they
        // hold 0.
        int[] porcentajes = {0, 0, pNucleo, 100 - pNucleo};
        // Rows appear at 0.20, 0.27, 0.34 and 0.41 progress. Bars grow over the next 0.04: at 0.36
        // the core row has crece 0.5, so a 60% core shows 30% and a 13 px bar (60*0.44*0.5).
        for (int i = 0; i < textos.length; i++) {
            int y = FY + 20 + i * 16;
            float umbral = 0.20f + i * 0.07f;
            if (prog < umbral) {
                TextoFino.dibujar(g, font, ".....", FX, y, 0xFF4A515B, 0.95f);
            } else if (i < 2) {
                TextoFino.ajustado(g, font, textos[i], FX, y, 152, colores[i], 0.95f);
            } else {
                float crece = Mth.clamp((prog - umbral) / 0.04f, 0f, 1f);
                TextoFino.ajustado(g, font, textos[i], FX, y, 76, i == 2 ? 0xFFFFFFFF : 0xFFC8CED6, 0.9f);
                int bx0 = 496;
                int ancho = Math.round(porcentajes[i] * 0.44f * crece);
                g.fill(bx0, y + 1, bx0 + 44, y + 9, 0xFF14181E);
                g.fill(bx0, y + 1, bx0 + ancho, y + 9, DibujoGui.alfa(colores[i], 195));
                TextoFino.derecha(g, font, Math.round(porcentajes[i] * crece) + "%", 568, y, 0xFFE2E7ED, 0.9f);
            }
        }
    }

    private void dibujarControles(GuiGraphics g, Font font, float t, TrayectoriaBolido sel, int mxf, int myf) {
        // Cartucho.
        InstrumentosFinos.led(g, 274, 232, 3, ACENTO_RADAR, menu.tieneCartucho());
        TextoFino.dibujar(g, font, AntenaDatosCliente.tr("cartucho").toUpperCase(Locale.ROOT),
                282, 227, 0xFF8A919B, 0.85f);
        TextoFino.centradoAjustado(g, font, AntenaDatosCliente.tr(
                        menu.tieneCartucho() ? "cartucho_listo" : "cartucho_falta"),
                304, 242, 62, menu.tieneCartucho() ? ACENTO_RADAR : 0xFFFF6A5A, 0.9f);

        // ── Señal ──
        int colorSenal = AntenaDatosCliente.colorSenal(menu);
        // Quality is clamped to 0..1 for the bars and the percent label.
        float calidad = Mth.clamp(menu.calidad(), 0f, 1f);
        TextoFino.centradoAjustado(g, font, AntenaDatosCliente.tr("senal"), 347, 174, 34,
                0xFF8F9DAE, 0.78f);
        DibujoGui.rect(g, 330, 186, 364, 238, 0xFF232B38);
        DibujoGui.rect(g, 331, 187, 363, 237, 0xFF0A0E14);
        DibujoGui.rect(g, 331, 187, 363, 188, 0xFF161C26);
        // The icon turns red whenever motivo is non-zero, ahead of the quality colour.
        int colIcono = menu.motivo() != 0 ? 0xFFFF6A5A : calidad > 0f ? colorSenal : 0xFF4A5566;
        DibujoGui.rect(g, 336, 193, 338, 202, 0xFF6B7788);
        DibujoGui.rect(g, 335, 201, 339, 203, 0xFF6B7788);
        DibujoGui.rect(g, 336, 191, 338, 193, colIcono);
        DibujoGui.rect(g, 340, 190, 342, 192, DibujoGui.alfa(colIcono, 180));
        DibujoGui.rect(g, 341, 193, 343, 195, DibujoGui.alfa(colIcono, 180));
        int barras = 5;
        // Any quality above 0.001 lights at least one bar: 0.05 rounds to 0 but becomes 1, and 0.5
        // gives round(2.5) = 3.
        int llenas = calidad <= 0.001f ? 0 : Math.max(1, Math.round(calidad * barras));
        int baseY = 234;
        for (int i = 0; i < barras; i++) {
            // Bars rise from y 234 with heights 8, 15, 22, 29 and 36, spaced 6 px apart.
            int bx = 333 + i * 6, alt = 8 + i * 7, by = baseY - alt;
            boolean activa = i < llenas;
            if (activa) {
                DibujoGui.rect(g, bx, by, bx + 4, baseY, colorSenal);
                DibujoGui.rect(g, bx, by, bx + 4, by + 2, DibujoGui.alfa(0xFFFFFFFF, 125));
                DibujoGui.rect(g, bx + 3, by + 2, bx + 4, baseY, DibujoGui.mezcla(colorSenal, 0xFF000000, 0.25f));
            } else {
                DibujoGui.rect(g, bx, by, bx + 4, baseY, 0xFF1A2029);
                DibujoGui.rect(g, bx + 1, by + 1, bx + 3, baseY - 1, 0xFF12161D);
            }
        }
        TextoFino.centrado(g, font, Math.round(calidad * 100f) + "%", 347, 244, colorSenal, 0.9f);

        // Progreso principal y acción actual.
        float prog = menu.progreso() / 1000f;
        // The same thousandths progress drives a 22-segment bar.
        InstrumentosFinos.barraSegmentada(g, 368, 178, 566, 190, 22, prog, ACENTO_RADAR, 0xFFFFE6C0);
        String[] est = AntenaDatosCliente.estado(menu, sel, prog, t);
        // est[2] is parsed as a hexadecimal RGB value and made opaque; est[0] and est[1] are the
        // two status lines.
        int colEst = 0xFF000000 | Integer.parseInt(est[2], 16);
        TextoFino.ajustado(g, font, est[0], 368, 196, 198, colEst, 1.05f);
        TextoFino.ajustado(g, font, est[1], 368, 210, 198, 0xFF8A919B, 0.92f);

        // Botones.
        boolean fijarOk = AntenaDatosCliente.puedeFijar(menu);
        boolean libOk = menu.objetivo() >= 0;
        dibujarBoton(g, font, BX_FIJAR_0, BY_BTN_0, BX_FIJAR_1, BY_BTN_1, AntenaDatosCliente.tr("boton_fijar"),
                fijarOk, ACENTO_RADAR, mxf, myf);
        dibujarBoton(g, font, BX_LIB_0, BY_BTN_0, BX_LIB_1, BY_BTN_1, AntenaDatosCliente.tr("boton_liberar"),
                libOk, 0xFF5CA8E6, mxf, myf);
    }

    private static void dibujarBoton(GuiGraphics g, Font font, int x0, int y0, int x1, int y1, String texto,
                                     boolean activo, int acento, int mxf, int myf) {
        // Hover counts only on active buttons, using the same half-open bounds as alClic.
        boolean hover = activo && mxf >= x0 && mxf < x1 && myf >= y0 && myf < y1;
        int fondo = !activo ? 0xFF14181E : hover ? DibujoGui.mezcla(0xFF1E2632, acento, 0.25f) : 0xFF19202B;
        // Inactive buttons get muted fill and border; active ones show a brighter accent border on
        // hover and a top accent strip.
        int borde = !activo ? 0xFF28303B : hover ? acento : DibujoGui.alfa(acento, 180);
        DibujoGui.rect(g, x0, y0, x1, y1, borde);
        DibujoGui.rect(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, fondo);
        if (activo) DibujoGui.rect(g, x0 + 2, y0 + 2, x1 - 2, y0 + 4, DibujoGui.alfa(acento, 180));
        TextoFino.centradoAjustado(g, font, texto, (x0 + x1) / 2, (y0 + y1) / 2 - 5, x1 - x0 - 12,
                activo ? 0xFFF2F6FA : 0xFF56606E, 1.0f);
    }

    /**
     * Tooltip for encima. Unlike the viewer, it uses the per-id scan fraction, so hovered and
     * selected trajectories can show different progress.
     */
    private void notaBolido(GuiGraphics g, Font font, int mx, int my, float t) {
        TrayectoriaBolido b = GestorLluviaMeteoritos.bolidoCliente(encima);
        if (b == null) return;
        float prog = AntenaDatosCliente.escaneado(menu, b.id());
        List<String> lineas = new ArrayList<>();
        List<Integer> colores = new ArrayList<>();
        lineas.add(String.format("B-%02d", b.id() + 1));
        colores.add(0xFF7FD8E8);
        // The type name is shown only once the trajectory is 20% scanned, as on the map.
        lineas.add(prog >= 0.2f ? b.tipo().componente().getString() : AntenaDatosCliente.tr("senal_desconocida"));
        colores.add(prog >= 0.2f ? 0xFFFFFFFF : 0xFF8A919B);
        Vec3 d = b.direccion(t);
        lineas.add(AntenaDatosCliente.tr("tt_posicion", Math.round(Cielo.altura(d)), Math.round(Cielo.acimut(d))));
        colores.add(0xFF8A919B);
        lineas.add(AntenaDatosCliente.tr("tt_escaneado", Math.round(prog * 100f)));
        colores.add(0xFF5FB8C8);
        lineas.add(AntenaDatosCliente.tr("tt_clic"));
        colores.add(0xFF6A727C);
        ChasisFino.nota(g, font, mx, my, lineas, colores, 600, 512);
    }

    /**
     * Five squares ending 10 px before x1 (516..556 for x1 = 566); the first `tier` are filled
     * with the tier colour, the rest stay dark.
     */
    private static void puntosTierFino(GuiGraphics g, int x1, int y, int tier) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 5; i++) {
                int x = x1 - (5 - i) * 10;
                DibujoGui.rect(g, x, y, x + 7, y + 7, i < tier ? DibujoGui.COLOR_TIER[Mth.clamp(tier, 0, 5)] : 0xFF2A2E35);
            }
        });
    }

    /**
     * Corner brackets around a square of half-size r, with arm length max(4, r/2 + 1): r = 10
     * gives 6.
     */
    private static void esq(GuiGraphics g, int x, int y, int r, int color) {
        DibujoGui.esquinasCaja(g, x - r, y - r, x + r, y + r, Math.max(4, r / 2 + 1), color);
    }

    /**
     * Maps altitude to radius: 90 is the centre, 0 is the rim, and 30 gives round(60/90 * 86) =
     * 57.
     */
    private static int radio(float altura) { return Math.round((90f - altura) / 90f * R); }

    private static int[] posicion(Vec3 d) {
        return Planisferio.posicion(CX, CY, R, Cielo.altura(d), Cielo.acimut(d));
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only the left button is handled.
        if (boton != 0) return false;
        // Clicking a hovered trajectory sends action 2 with its id, and takes priority over both
        // buttons.
        if (encima >= 0) {
            EscritorioOs.sonarClic(1.08f);
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 2, encima);
            return true;
        }
        // The lock button sends action 1 with the current objetivo, only while puedeFijar allows
        // it.
        if (AntenaDatosCliente.puedeFijar(menu) &&
                mxf >= BX_FIJAR_0 && mxf < BX_FIJAR_1 && myf >= BY_BTN_0 && myf < BY_BTN_1) {
            EscritorioOs.sonarClic(1.15f);
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 1, menu.objetivo());
            return true;
        }
        // The release button sends action 3 with -1, only while a target is set.
        if (menu.objetivo() >= 0 && mxf >= BX_LIB_0 && mxf < BX_LIB_1 && myf >= BY_BTN_0 && myf < BY_BTN_1) {
            EscritorioOs.sonarClic(0.92f);
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 3, -1);
            return true;
        }
        return false;
    }
}
