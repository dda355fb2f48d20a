/*
 * Draws the antenna's impact map and its telemetry list. Each frame, dibujar paints the countdown
 * header. dibujarMapa then advances a cached terrain sweep around the machine and overlays rings
 * and impact markers. dibujarListaTelemetria rebuilds listaVisible and paints up to six rows.
 * alClic reads listaVisible as it was last drawn, so a click hits the rows as they were painted.
 * The terrain colours and heights live in two parallel row-major arrays, and their sweep cursor
 * and centre persist between frames.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/**
 * MAPA (antena, app 2) — mapa de impacto sobre el terreno local.
 * Rejilla de color con relieve falso por altura, muestreada sobre ±256
 * bloques; designados y elegido marcados con su rumbo; a la derecha la
 * telemetría de los bólidos visibles con su progreso de escaneo. Un clic en
 * una fila no designada envía la acción a la máquina.
 */
public final class AppAntenaImpacto implements AppOs {

    private static final int ACENTO_MAPA = 0xFF5CA8E6;

    // Geometría (en el lienzo escalado del escritorio).
    private static final int MAPA_X = 50;
    private static final int MAPA_Y = 76;
    private static final int CELDAS = 44;   // 44x44 muestras ...
    private static final int CELDA = 4;     // ... de 4 px => mapa de 176x176
    /**
     * Each grid cell spans 2 * 256 / 44 ≈ 11.6 blocks, so the map covers about 512 blocks across.
     */
    private static final int ALCANCE = 256; // bloques desde la antena

    private final AntenaRastreoMenu menu;

    /**
     * Cached ARGB colour per cell, indexed cz * CELDAS + cx.
     */
    private final int[] terreno = new int[CELDAS * CELDAS];
    /**
     * Surface height per cell; Integer.MIN_VALUE marks a cell whose chunk was not loaded, and
     * relief shading skips it.
     */
    private final int[] alturas = new int[CELDAS * CELDAS];
    /**
     * Wraps at 1936, so the sweep keeps refreshing the whole grid forever.
     */
    private int celdaSiguiente; // barrido incremental en vez de repintar 1936
    private BlockPos centroTerreno; // cambiar de antena invalida el barrido
    /**
     * Refilled on every draw and read back by alClic, so click hit-testing depends on a previous
     * dibujar call.
     */
    private final List<TrayectoriaBolido> listaVisible =
            new ArrayList<>();

    public AppAntenaImpacto(AntenaRastreoMenu menu) {
        this.menu = menu;
        // Cells show this dark colour until the sweep first reaches them.
        Arrays.fill(terreno, 0xFF0C0F14);
    }

    @Override public int id() { return 2; }

    @Override public String nombre() { return AntenaDatosCliente.tr("mapa"); }

    @Override public int indiceIcono() { return 1; }

    @Override public int colorAcento() { return ACENTO_MAPA; }

    @Override
    public String insignia() {
        // No badge without a shower; otherwise the badge is the count of designated bolides in the
        // client calendar, or null when that count is zero.
        if (!menu.tieneLluvia()) return null;
        int des = 0;
        for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente())
            if (b.designado()) des++;
        return des > 0 ? String.valueOf(des) : null;
    }

    @Override public int colorInsignia() { return 0xFFE05252; }

    /**
     * Barrido incremental del terreno (220 celdas por llamada). Al cambiar
     * de antena se reinicia; las celdas sin chunk cargado se pintan oscuras.
     */
    private void actualizarTerreno(ClientLevel level) {
        BlockPos c = menu.posicionMaquina();
        // Any change of machine position restarts the cursor, but old colours stay until each cell
        // is resampled.
        if (centroTerreno == null || centroTerreno.distSqr(c) > 0) {
            centroTerreno = c;
            celdaSiguiente = 0;
        }
        // 220 cells per call means the 1936 cells are fully refreshed every 9 calls; the ninth
        // call wraps 44 cells into the next pass.
        int porFotograma = 220;
        for (int n = 0; n < porFotograma; n++) {
            int i = celdaSiguiente;
            celdaSiguiente = (celdaSiguiente + 1) % (CELDAS * CELDAS);
            int cx = i % CELDAS, cz = i / CELDAS;
            // Maps a cell to the world column at its centre: cx = 0 gives (−22 + 0.5) * 512 / 44 ≈
            // −250.2, rounded to −250, and cx = 43 gives +250.
            int x = c.getX() + Math.round(((cx - CELDAS / 2f) + 0.5f)
                    * 2f * ALCANCE / (float) CELDAS);
            int z = c.getZ() + Math.round(((cz - CELDAS / 2f) + 0.5f)
                    * 2f * ALCANCE / (float) CELDAS);
            // The shift converts block to chunk coordinates and floors negative values correctly.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                terreno[i] = 0xFF0C0F14;
                alturas[i] = Integer.MIN_VALUE;
                continue;
            }
            int alturaSuperficie = level.getHeight(
                    Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x,
                    Math.max(level.getMinBuildHeight(), alturaSuperficie - 1), z);
            MapColor mc = level.getBlockState(pos).getMapColor(level, pos);
            alturas[i] = alturaSuperficie;
            int rgb = mc.col;
            boolean agua = mc == MapColor.WATER;
            // Perceived luminance using 0.30/0.59/0.11 channel weights, scaled to 0..1.
            float lum = (((rgb >> 16) & 0xFF) * 0.30f
                    + ((rgb >> 8) & 0xFF) * 0.59f + (rgb & 0xFF) * 0.11f) / 255f;
            // Relief is 0 at 20 blocks below the antenna and reaches 1 at 70 above; ground level
            // with the antenna gives 20 / 90 ≈ 0.22.
            float relieve = Mth.clamp(
                    (alturaSuperficie - c.getY() + 20) / 90f, 0f, 1f);
            // Example: lum 0.5 with relief 0.22 gives 0.25 + 0.225 + 0.067 ≈ 0.54.
            float brillo = Mth.clamp(0.25f + 0.45f * lum + 0.30f * relieve, 0f, 1f);
            // Water is tinted blue by luminance only and ignores height; other blocks go from dark
            // brown to orange by brillo.
            terreno[i] = agua
                    ? DibujoGui.mezcla(0xFF0A1824, 0xFF2A6A9A, 0.30f + 0.40f * lum)
                    : DibujoGui.mezcla(0xFF1A0F06, 0xFFE8A060, brillo);
        }
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mouseX, int mouseY,
            float instante, float parcialTick, boolean enMonitor) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float tiempo = AntenaDatosCliente.tick(parcialTick);
        TrayectoriaBolido sel = AntenaDatosCliente.elegido(menu);

        // Tarjetas del mapa y de la telemetría.
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.tarjeta(g, 24, 46, 252, 266, ACENTO_MAPA);
            EstacionProduccionOs.tarjeta(g, 260, 46, 576, 266, ACENTO_MAPA);
        });
        // A negative value means no pending fall. The value is in ticks, so 2500 ticks becomes 125
        // s and shows as 2:05.
        float caida = AntenaDatosCliente.proximaCaida(menu, tiempo);
        if (caida >= 0) {
            int s = Math.round(caida / 20f);
            // The colour toggles on the sign of the sine, giving a blink driven by instante.
            boolean late = Mth.sin(instante * 8f) > 0;
            TextoFino.dibujar(g, font, AntenaDatosCliente.tr("caida",
                            (s / 60) + ":" + String.format("%02d", s % 60)), 34, 52,
                    late ? 0xFFFF6A5A : 0xFFFF9A5A, 1f);
        } else {
            TextoFino.dibujar(g, font, AntenaDatosCliente.tr("mapa"), 34, 52,
                    ACENTO_MAPA, 1f);
        }

        // Without a level only the map is skipped; the telemetry list still draws.
        if (level != null) dibujarMapa(g, font, level, tiempo, instante, sel);
        dibujarListaTelemetria(g, font, tiempo, sel,
                enMonitor ? -1000 : mouseX, enMonitor ? -1000 : mouseY);
    }

    /** El mapa: terreno + relieve falso + anillos + designados + elegido. */
    private void dibujarMapa(GuiGraphics g, Font font, ClientLevel level,
            float t, float fase, TrayectoriaBolido sel) {
        actualizarTerreno(level);
        int x0 = MAPA_X, y0 = MAPA_Y;
        // With these constants the map spans x 50..226 and y 76..252.
        int x1 = x0 + CELDAS * CELDA, y1 = y0 + CELDAS * CELDA;
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, 0xFF0A0C10);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF3C424C);
        g.fill(x0, y0, x1, y1, 0xFF07090D);

        DibujoGui.lote(g, () -> {
        for (int i = 0; i < CELDAS * CELDAS; i++) {
            int cx = i % CELDAS, cy = i / CELDAS;
            int c = terreno[i];
            // Shading compares each cell with its up-left diagonal neighbour, so the first row and
            // column get none, and neither do cells next to unloaded chunks.
            if (cx > 0 && cy > 0 && alturas[i] != Integer.MIN_VALUE
                    && alturas[i - CELDAS - 1] != Integer.MIN_VALUE) {
                int dh = alturas[i] - alturas[i - CELDAS - 1];
                // Cells higher than their neighbour are lightened and lower ones darkened, at 0.04
                // per block, capped at 0.35 from 9 blocks on; equal heights get weight zero.
                c = DibujoGui.mezcla(c, dh > 0 ? 0xFFFFE0B0 : 0xFF000000,
                        Math.min(0.35f, Math.abs(dh) * 0.04f));
            }
            DibujoGui.rect(g, x0 + cx * CELDA, y0 + cy * CELDA,
                    x0 + (cx + 1) * CELDA, y0 + (cy + 1) * CELDA, c);
        }
        // Seven lines per axis at 22 px steps; d == 4 is the centre cross, drawn more opaque.
        for (int d = 1; d < 8; d++) {
            int lx = x0 + (x1 - x0) * d / 8;
            DibujoGui.rect(g, lx, y0, lx + 1, y1,
                    DibujoGui.alfa(0xFFFFB070, d == 4 ? 46 : 20));
            // The horizontal line reuses the vertical line's offset because the map is square.
            DibujoGui.rect(g, x0, lx - x0 + y0, x1, lx - x0 + y0 + 1,
                    DibujoGui.alfa(0xFFFFB070, d == 4 ? 46 : 20));
        }
        });
        int mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
        // rad is 88 px, so the inner ring marks half the range, 128 blocks.
        int rad = (x1 - x0) / 2;
        DibujoGui.anillo(g, mx, my, rad / 2, DibujoGui.alfa(0xFFFFB070, 90), 3);
        DibujoGui.anillo(g, mx, my, rad - 2, DibujoGui.alfa(0xFFFFB070, 130), 2);
        TextoFino.dibujar(g, font, PuntosCardinales.norte(), mx - 3, y0 + 4, 0xFFFF9A3A, 1f);
        DibujoGui.lote(g, () -> {
        DibujoGui.rect(g, mx - 4, my - 4, mx + 4, my + 4, 0xFF0A0C10);
        DibujoGui.rect(g, mx - 3, my - 3, mx + 3, my + 3, 0xFFFF9A3A);
        });

        if (menu.tieneLluvia()) {
            for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente()) {
                // Only designated bolides still in flight get solid markers.
                if (!b.designado() || !b.enVuelo(t)) continue;
                impacto(g, font, mx, my, rad, b.rumboImpacto(), b.distanciaImpacto(),
                        true, fase);
            }
        }
        // The selected bolide's predicted impact is shown only while it is in orbit, at or above
        // the horizon, and once progreso reaches 500.
        if (sel != null && sel.enOrbita(t) && sel.elevacion(t) >= 0f
                && menu.progreso() >= 500) {
            Vec3 dir = sel.direccion(t);
            // Heading is the horizontal projection of its direction, renormalised.
            Vec3 rumbo = new Vec3(dir.x, 0, dir.z).normalize();
            impacto(g, font, mx, my, rad, rumbo,
                    TrayectoriaBolido.distanciaPara(sel.elevacion(t)), false, fase);
        }
    }

    /** Marcador de impacto sobre el mapa. */
    private static void impacto(GuiGraphics g, Font font, int mx, int my,
            int rad, Vec3 rumbo, int distancia, boolean seguro, float fase) {
        // Keeps the marker inside rad − 6 px. At 256 blocks the projected radius is 88 px, so
        // escala = 82 / 88 ≈ 0.93; at 100 blocks it is 34.4 px and escala stays 1.
        float escala = Math.min(1f, (rad - 6f) / (distancia * rad / (float) ALCANCE));
        float px = mx + (float) rumbo.x * distancia * rad / ALCANCE * escala;
        float py = my + (float) rumbo.z * distancia * rad / ALCANCE * escala;
        int color = seguro ? 0xFFFF5A3A : 0xFFFFD27A;
        DibujoGui.lote(g, () -> {
        float dx = px - mx, dy = py - my;
        float largo = Mth.sqrt(dx * dx + dy * dy);
        // Dotted line from 6 px out from the centre to the marker, with 5 px spacing for
        // designated impacts and 8 px for predicted ones.
        for (float s = 6f; s < largo; s += seguro ? 5f : 8f)
            DibujoGui.rect(g, Math.round(mx + dx * s / largo),
                    Math.round(my + dy * s / largo),
                    Math.round(mx + dx * s / largo) + 2,
                    Math.round(my + dy * s / largo) + 2,
                    DibujoGui.alfa(color, 170));
        });
        // Round(2.2 * sin) lies in −2..2, so the box half-size pulses between 5 and 9 px.
        int tam = 7 + Math.round(2.2f * Mth.sin(fase * 6f));
        DibujoGui.esquinasCaja(g, Math.round(px) - tam, Math.round(py) - tam,
                Math.round(px) + tam, Math.round(py) + tam,
                Math.max(4, tam / 2 + 1), color);
        // The extra ring appears only when the marker was pulled in, i.e. the real impact lies
        // beyond the drawn position.
        if (escala < 1f)
            DibujoGui.anillo(g, Math.round(px), Math.round(py), tam + 5,
                    DibujoGui.alfa(color, 80), 3);
        String texto = AntenaDatosCliente.tr("distancia", distancia);
        // The label sits 10 px right of the marker but is pulled left so its 0.95-scaled width
        // ends 6 px inside the map's right edge.
        int tx = Math.round(Math.min(px + 10f,
                MAPA_X + CELDAS * CELDA - font.width(texto) * 0.95f - 6f));
        // Vertical placement is clamped between 4 px below the map top and 16 px above its bottom.
        int ty = Math.round(Mth.clamp(py - 16f, MAPA_Y + 4, MAPA_Y + CELDAS * CELDA - 16));
        g.fill(tx - 3, ty - 2,
                Math.round(tx + font.width(texto) * 0.95f + 3), ty + 11, 0xC014100C);
        TextoFino.dibujar(g, font, texto, tx, ty, color, 0.95f);
    }

    private void dibujarListaTelemetria(GuiGraphics g, Font font, float t,
            TrayectoriaBolido sel, int mxf, int myf) {
        TextoFino.dibujar(g, font,
                AntenaDatosCliente.tr("titulo") + " // " + AntenaDatosCliente.tr("senal"),
                270, 52, ACENTO_MAPA, 0.98f);
        // Signal quality is clamped to 0..1 and shown as a whole percent.
        TextoFino.derecha(g, font, Math.round(Mth.clamp(menu.calidad(), 0f, 1f) * 100) + "%",
                566, 52, AntenaDatosCliente.colorSenal(menu), 0.98f);

        listaVisible.clear();
        if (menu.tieneLluvia()) {
            // Primero los designados, luego contactos activos sobre el horizonte.
            for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente())
                if (b.designado() && b.enVuelo(t)) listaVisible.add(b);
            for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente())
                if (!b.designado() && b.enVuelo(t) && b.elevacion(t) >= 0f)
                    listaVisible.add(b);
        }
        if (listaVisible.isEmpty()) {
            TextoFino.centradoAjustado(g, font, AntenaDatosCliente.tr(
                    menu.tieneLluvia() ? "est_sin_bolidos" : "est_sin_lluvia"),
                    418, 152, 260, 0xFF8A919B, 1.05f);
            return;
        }

        // At most six rows at a 31 px pitch and 27 px tall: row 0 spans 74..101 and row 5 spans
        // 229..256.
        int maxFilas = Math.min(6, listaVisible.size());
        for (int i = 0; i < maxFilas; i++) {
            TrayectoriaBolido b = listaVisible.get(i);
            int ry0 = 74 + i * 31, ry1 = ry0 + 27;
            boolean elegido = sel != null && sel.id() == b.id();
            boolean cae = b.designado();
            // Designated rows never show hover, matching alClic, which ignores them.
            boolean hover = !cae && mxf >= 270 && mxf < 566 && myf >= ry0 && myf < ry1;
            // Border priority is designated, then selected, then hovered.
            int borde = cae ? 0xFFFF5A3A : elegido ? 0xFFF5A642
                    : hover ? ACENTO_MAPA : 0xFF232C38;
            int fondo = elegido ? 0xFF1A222E : hover ? 0xFF161E28 : 0xFF11161E;
            DibujoGui.rect(g, 270, ry0, 566, ry1, borde);
            DibujoGui.rect(g, 272, ry0 + 2, 564, ry1 - 2, fondo);
            float prog = AntenaDatosCliente.escaneado(menu, b.id());
            // The material name is revealed once scanning passes 20%.
            boolean conocido = prog >= 0.20f;
            // The label is 1-based: id 0 shows as B-01.
            String idTxt = String.format("B-%02d", b.id() + 1);
            String matTxt = conocido ? b.tipo().componente().getString()
                    : AntenaDatosCliente.tr("senal_desconocida");
            TextoFino.dibujar(g, font, idTxt, 278, ry0 + 7,
                    cae ? 0xFFFF7672 : 0xFF7FD8E8, 0.95f);
            TextoFino.ajustado(g, font, matTxt, 324, ry0 + 7, 148,
                    conocido ? 0xFFEBF1F7 : 0xFF8A919B, 0.95f);
            if (cae) {
                // Remaining ticks to the fall become seconds, floored at zero so a late fall shows
                // 0:00.
                int s = Math.max(0, Math.round((b.caida() - t) / 20f));
                TextoFino.derecha(g, font,
                        (s / 60) + ":" + String.format("%02d", s % 60), 558, ry0 + 7,
                        0xFFFF6A5A, 0.95f);
            } else {
                // Turns green at full scan, otherwise amber.
                TextoFino.derecha(g, font, Math.round(prog * 100) + "%",
                        558, ry0 + 7, prog >= 1f ? 0xFF8FE3A8 : 0xFFF5A642, 0.95f);
            }
        }
    }

    @Override
    public boolean alClic(double mouseX, double mouseY, int boton) {
        // Only the primary button is handled.
        if (boton != 0) return false;
        int maxFilas = Math.min(6, listaVisible.size());
        for (int i = 0; i < maxFilas; i++) {
            TrayectoriaBolido b = listaVisible.get(i);
            if (b.designado()) continue; // ya designado: ninguna acción
            // Row bounds must stay identical to those in dibujarListaTelemetria, or clicks land on
            // the wrong bolide.
            int ry0 = 74 + i * 31, ry1 = ry0 + 27;
            if (mouseX >= 270 && mouseX < 566 && mouseY >= ry0 && mouseY < ry1) {
                EscritorioOs.sonarClic(1.08f);
                // Sends action 2 with the bolide's id to the machine at this menu's position;
                // returning true consumes the click.
                AccionMaquinaPayload.enviar(
                        menu.posicionMaquina(), 2,
                        b.id());
                return true;
            }
        }
        // Clicks outside any non-designated row fall through unhandled.
        return false;
    }
}
