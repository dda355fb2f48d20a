/*
 * Renders the condenser's production screen inside the in-game OS. The left half is a procedurally
 * drawn scene: sky, target nebula, machine body, elevated cannon, gas tank and the gas plume, all
 * laid out in world units (z, y) and projected to GUI pixels through sx and sy. The right column
 * shows the target, the slots, the progress arrow, three tanks, the status plate, the release
 * button and a hint. Status text, colour and icon all apply the same precedence of pause and state
 * checks. Geometry is queued inside DibujoGui.lote batches and flushed with vaciar before any
 * text, so text is never covered by later batched quads.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.CondensadorMenu;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.condensador.VisualCondensador;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Producción del Condensador: a la izquierda, la escena de la máquina apuntando
 * al objetivo y extrayendo su gas; a la derecha, objetivo, ranuras, tanques,
 * estado y el botón para soltar el objetivo.
 */
public final class AppCondensadorProd implements AppOs {
    /**
     * Scene box in GUI pixels. The scene clip rectangle and the star mapping are derived from
     * these four values.
     */
    private static final int X0 = 24, Y0 = 46, X1 = 404, Y1 = 266;
    /**
     * Right-column geometry. CC = 491 is the midpoint of the card drawn from C0 - 6 = 406 to 576.
     * SX0..SY1 is the release-button rectangle, shared by the drawing code and alClic so the
     * visible button and its hit area always match.
     */
    private static final int C0 = 412, C1 = 576, CC = 491, PLACA_Y0 = 204, PLACA_Y1 = 224, SX0 = 412, SX1 = 476, SY0 = 231, SY1 = 245;
    /**
     * Every value shown on screen is read through this menu and its condenser block entity on each
     * frame; nothing is cached here.
     */
    private final CondensadorMenu menu;

    public AppCondensadorProd(CondensadorMenu menu) {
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

    /**
     * Core predicate: true only while extracting with pause code 0. Status text, colour, icon,
     * power consumption and the "working" flag of the plate all rely on it.
     */
    private static boolean extrae(EstadoCondensador e, int pausa) {
        return e == EstadoCondensador.EXTRAYENDO && pausa == 0;
    }

    /**
     * Checks run in priority order. Pause 6, or a stopped machine that is not actively extracting,
     * always reads as paused. An extracting machine with another pause code shows that code's own
     * key, e.g. pause 3 → "condensador.celestech.pausa.3". Idle while condensing shows
     * "condensando". Anything else uses the lower-case state name.
     */
    public static Component textoEstado(EstadoCondensador e, int pausa, boolean condensando, boolean parada) {
        if (pausa == 6 || (parada && !extrae(e, pausa))) {
            return Component.translatable("gui.celestech.os.en_pausa");
        }
        if (e == EstadoCondensador.EXTRAYENDO && pausa != 0) {
            return Component.translatable("condensador.celestech.pausa." + pausa);
        }
        if (e == EstadoCondensador.REPOSO && condensando) {
            return Component.translatable("condensador.celestech.condensando");
        }
        return Component.translatable("condensador.celestech.estado." + e.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Follows the same precedence as textoEstado so colour and text always agree. Pause 4 is red
     * and other pauses are amber. Extracting or condensing is orange. An idle machine is grey, and
     * any other state is amber.
     */
    public static int colorEstado(EstadoCondensador e, int pausa, boolean condensando, boolean parada) {
        if (pausa == 6 || (parada && !extrae(e, pausa))) {
            return 0xFF8A919B;
        }
        if (e == EstadoCondensador.EXTRAYENDO && pausa != 0) {
            return pausa == 4 ? 0xFFFF6A5A : 0xFFFFD27A;
        }
        if (extrae(e, pausa) || condensando) {
            return 0xFFFF9A3A;
        }
        return e == EstadoCondensador.REPOSO ? 0xFF8A919B : 0xFFFFD27A;
    }

    /**
     * Reads the block entity directly, not the menu. Power draw is non-zero only while extrae
     * holds; the configured base is then passed through the upgrades.
     */
    public static int consumo(CondensadorBE c) {
        return extrae(c.estado(), c.pausa()) ? c.mejoras().consumo(Configuracion.condensadorConsumo()) : 0;
    }

    /**
     * Instance form: feeds the static rule with live menu values, taking the stop flag from the
     * block entity.
     */
    public Component textoEstado() {
        return textoEstado(menu.estado(), menu.pausa(), menu.condensando(), menu.condensador.parada());
    }

    public int colorEstado() {
        return colorEstado(menu.estado(), menu.pausa(), menu.condensando(), menu.condensador.parada());
    }

    /**
     * Same precedence again, mapped to plate icons. Among active pauses only code 3 gets LLENO.
     * When idle and not condensing, the icon depends only on whether a target is set.
     */
    private PlacaEstadoOs.Icono iconoEstado() {
        boolean parada = menu.condensador.parada();
        if (menu.pausa() == 6 || (parada && !extrae(menu.estado(), menu.pausa()))) {
            return PlacaEstadoOs.Icono.PAUSA;
        }
        if (menu.estado() == EstadoCondensador.EXTRAYENDO && menu.pausa() != 0) {
            return menu.pausa() == 3 ? PlacaEstadoOs.Icono.LLENO : PlacaEstadoOs.Icono.AVISO;
        }
        if (extrae(menu.estado(), menu.pausa()) || menu.condensando()) {
            return PlacaEstadoOs.Icono.PUNTO;
        }
        return menu.objetivo() == null ? PlacaEstadoOs.Icono.VACIO : PlacaEstadoOs.Icono.PUNTO;
    }

    /**
     * Order matters. The scene is drawn first, then the card, then a flush so both are on screen
     * before the column adds its text on top.
     */
    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        escena(g, t);
        EstacionProduccionOs.tarjeta(g, C0 - 6, Y0, 576, Y1, 0xFFF5A642);
        DibujoGui.vaciar(g);
        columna(g, font, mxf, myf, t, pt);
    }

    // Proyección de la escena: línea del suelo, origen, escala y tamaño de texel.
    private static final float SUELO = 252.0F;
    /**
     * OX is the GUI x of world z = 0 and K is GUI pixels per world unit. Example: sx(MUNON_Z) =
     * 338 − 8·1.55 = 325.6.
     */
    private static final float OX = 338.0F;
    private static final float K = 1.55F;
    /**
     * Side of each material cell in bloque. 3.1 is two world units at K = 1.55.
     */
    private static final float TEXEL = 3.1F;
    /**
     * Cannon pivot (trunnion) in world units, and the distance along the barrel from the pivot to
     * the muzzle.
     */
    private static final float MUNON_Z = -8.0F, MUNON_Y = 58.0F, BOCA = 63.0F;

    // Paleta (ARGB).
    private static final int GRAF = 0xFF2B3038, GRAF2 = 0xFF3A4049, GRAF3 = 0xFF20242A;
    private static final int NARANJA = 0xFFFF8A1F, VIO = 0xFFB25CFF;
    private static final int G_VIO = 0xFF8C2EF2, G_NAR = 0xFFFF751F, G_ROSA = 0xFFFF9EF2;
    private static final int SIN_OBJETIVO = 0xFFB25CFF;

    /**
     * Fixed seed, so the 110 stars sit in the same places on every frame.
     */
    private static final float[][] ESTRELLAS = DibujoGui.estrellasDeFondo(110, 202237306L);

    // Proyección (mundo -> GUI).
    private static float sx(float z) {
        return OX + z * K;
    }

    /**
     * World y points up, so it is subtracted from the ground line to get GUI y, which grows
     * downward.
     */
    private static float sy(float y) {
        return SUELO - y * K;
    }

    /** Elevación del cañón en la escena: de 4 a 20 grados según la elevación real entre 18 y 90. */
    private static float elevacionEscena(float real) {
        // Compresses the real elevation so the barrel stays inside the frame. Example: real 54° →
        // (54 − 18) / 72 = 0.5 → 4 + 8 = 12°. Anything at or below 18 gives 4° and anything at or
        // above 90 gives 20°.
        return 4.0F + 16.0F * Mth.clamp((real - 18.0F) / 72.0F, 0.0F, 1.0F);
    }

    // Escena
    private void escena(GuiGraphics g, float t) {
        // The visual state v supplies animation. Its own clock tg is used whenever it is positive,
        // otherwise the GUI time t.
        CondensadorBE c = menu.condensador;
        VisualCondensador v = c.visual;
        ObjetoProfundo o = menu.objetivo();
        // Forces full alpha on the target's colour. With no target the nebula colour falls back to
        // violet.
        int neb = o == null ? SIN_OBJETIVO : 0xFF000000 | o.color();
        float tg = v.tiempo > 0.0F ? v.tiempo : t;
        // Once the visual has started, its aim elevation drives the cannon; before that, the
        // menu's elevation does.
        float e = elevacionEscena(v.iniciado ? v.punteria.elevacion : menu.elevacion()) * Mth.DEG_TO_RAD;
        float ca = Mth.cos(e), sa = Mth.sin(e);
        // Muzzle position: BOCA units along the barrel from the pivot, which leans toward negative
        // z as elevation grows. At 12°: bx = sx(−8 − 61.6) ≈ 230.1 and by = sy(58 + 13.1) ≈ 141.8.
        float bx = sx(MUNON_Z - BOCA * ca), by = sy(MUNON_Y + BOCA * sa);
        // lejos is the distance back along the barrel line from the muzzle. Subtracting ca·lejos
        // from bx lands the nebula at GUI x = 58. At 12°, lejos ≈ 176 and ny ≈ 141.8 − 0.208·176 ≈
        // 105.2.
        float lejos = (bx - MUNON_Y) / ca;
        float nx = bx - ca * lejos, ny = by - sa * lejos;

        DibujoGui.vaciar(g);

        // The arguments equal X0, Y0, X1 and Y1 divided by two, so this clip takes half the
        // coordinates used by the drawing calls.
        DibujoGui.recortar(g, 12, 23, 202, 133);
        cielo(g, t);
        if (o != null) {
            // The nebula glows harder while gas is drawn from it. The glow stays at 0 until
            // lanzamiento passes 0.6 and reaches full jet strength at 1.0.
            nebulosa(g, nx, ny, neb, tg, v.chorro * suave((v.lanzamiento - 0.6F) / 0.4F));
        }
        DibujoGui.lote(g, () -> maquina(g, c, v, e, tg));
        // Gas is batched after the machine so the plume overlaps the muzzle.
        DibujoGui.lote(g, () -> gas(g, bx, by, nx, ny, neb, tg, v.chorro, v.lanzamiento));
        // Flushed before the clip is released; otherwise pending quads could be drawn unclipped.
        DibujoGui.vaciar(g);
        DibujoGui.soltarRecorte(g);
    }

    private static void cielo(GuiGraphics g, float t) {
        DibujoGui.lote(g, () -> {
            // Cielo en degradado con estrellas titilantes.
            DibujoGui.degradado(g, X0, Y0, X1, SUELO, 0xFF05060C, 0xFF101521);
            for (float[] s : ESTRELLAS) {
                // s[0] and s[1] go through x·0.5 + 0.5, so values in −1..1 span the full width.
                // Vertically only 196 px are used, which keeps stars above the ground line at 252.
                float x = X0 + (s[0] * 0.5F + 0.5F) * (X1 - X0);
                float y = Y0 + (s[1] * 0.5F + 0.5F) * 196.0F;
                // The twinkle factor swings between 0.2 and 1.0. s[3] offsets each star's phase so
                // they don't pulse together.
                int a = (int) (s[2] * 200.0F * (0.6F + 0.4F * Mth.sin(t * 1.5F + s[3] * 9.0F)));
                caja(g, x, y, x + 1.0F, y + 1.0F, DibujoGui.alfa(0xFFDCE6FF, a));
            }
            // Suelo con su borde superior.
            DibujoGui.degradado(g, X0, SUELO, X1, Y1, 0xFF15181D, 0xFF0A0B0D);
            caja(g, X0, SUELO, X1, SUELO + 1.0F, 0xFF2A2F36);
        });
    }

    /**
     * Layers go from widest and darkest to a small core. Extra glow is only added when sorbe is
     * noticeable.
     */
    private static void nebulosa(GuiGraphics g, float x, float y, int c, float t, float sorbe) {
        // Galaxia: halo, cuerpo, núcleo y motas; brilla más mientras se le extrae gas.
        DibujoGui.resplandor(g, x, y, 56.0F, 20.0F, hondo(c), 80);
        DibujoGui.resplandor(g, x - 5.0F, y + 2.0F, 22.0F, 11.0F, c, 90);
        DibujoGui.resplandor(g, x + 7.0F, y - 3.0F, 15.0F, 8.0F, G_VIO, 90);

        DibujoGui.resplandor(g, x, y, 5.0F, 4.0F, 0xF4FCFF, 150);
        DibujoGui.lote(g, () -> {
            // hsh with fixed indices places the nine specks deterministically within ±20 × ±10 px
            // of the centre, so they stay still from frame to frame.
            for (int k = 0; k < 9; k++) {
                float px = x - 20.0F + hsh(k, 5) * 40.0F;
                float py = y - 10.0F + hsh(k, 6) * 20.0F;
                caja(g, px, py, px + 1.0F, py + 1.0F, DibujoGui.alfa(0xFFFFFFFF, 140));
            }
        });
        if (sorbe > 0.01F) {
            // A ±10 % pulse on the extra glow while gas is being drawn from the nebula.
            float l = 1.0F + 0.1F * Mth.sin(t * 5.0F);
            DibujoGui.resplandor(g, x, y, 26.0F * l, 15.0F * l, c, (int) (60.0F * sorbe));
            DibujoGui.resplandor(g, x, y, 10.0F * l, 8.0F * l, G_VIO, (int) (80.0F * sorbe));
            DibujoGui.resplandor(g, x, y, 4.0F * l, 4.0F * l, claro(c), (int) (130.0F * sorbe));
        }
    }

    private static void maquina(GuiGraphics g, CondensadorBE c, VisualCondensador v, float e, float t) {
        // extrae follows the visual jet, not the machine state, so the barrel stripes fade with
        // the plume. trabaja covers any non-idle state or condensing, and lamps drop to 30 %
        // otherwise.
        boolean extrae = v.chorro > 0.05F;
        boolean trabaja = c.estado() != EstadoCondensador.REPOSO || c.condensando();
        float luzOn = trabaja ? 1.0F : 0.3F;
        // Base y paneles con rejillas.
        bloque(g, -40.0F, 0.0F, 40.0F, 2.6F, GRAF3, 2);
        bloque(g, -36.0F, 2.6F, 36.0F, 21.0F, GRAF, 3);
        // Four grilles at z = −30, −14, 2 and 18. Each is 13.95 px wide, which is 9 world units at
        // K, and holds three slats.
        for (int k = 0; k < 4; k++) {
            float x0 = sx(-30 + k * 16);
            float y0 = sy(17.0F);
            caja(g, x0, y0, x0 + 13.95F, y0 + 13.95F, 0xFF15181D);
            for (int q = 0; q < 3; q++) {
                caja(g, x0 + 2.0F, y0 + q * 4.5F + 1.5F, x0 + 13.95F - 2.0F, y0 + q * 4.5F + 3.0F, 0xFF2A2F36);
            }
        }
        luz(g, -36.0F, 8.6F, 36.0F, 9.4F, NARANJA, 0.6F * luzOn);
        // Tanque, módulos técnicos y soporte del cañón.
        bloque(g, 8.0F, 21.0F, 22.0F, 23.0F, GRAF2, 4);
        bloque(g, 8.0F, 54.0F, 22.0F, 57.0F, GRAF2, 5);
        // The tank goes after its brackets and before the module beside it, because each later
        // call paints over earlier ones.
        tanque(g, c, v, t);
        bloque(g, 23.0F, 21.0F, 31.0F, 50.0F, GRAF, 6);
        // The side lamp tracks the first input tank: empty → 0.25 and full → 0.75. A half-full
        // tank gives 0.5.
        luz(g, 24.0F, 26.0F, 25.0F, 46.0F, 0xFF7FD4FF, 0.25F + 0.5F * Mth.clamp(c.fluidoEntrada().getAmount() / (float) CondensadorBE.CAPACIDAD_ENTRADA, 0.0F, 1.0F));
        // A curved pipe from the tank top, through the control point (10, 68), to the cannon
        // support.
        tubo(g, 15.0F, 57.0F, 10.0F, 68.0F, 0.0F, 62.0F, 1.2F, GRAF2);
        bloque(g, -26.0F, 21.0F, 8.0F, 24.0F, GRAF2, 7);
        luz(g, -26.0F, 22.0F, 8.0F, 23.0F, NARANJA, 0.8F * luzOn);
        bloque(g, -22.0F, 24.0F, 4.0F, 52.0F, GRAF, 8);
        // The cannon is drawn before the front support and the trunnion discs so those cover the
        // root of the barrel.
        canon(g, v, e, extrae, trabaja);
        bloque(g, -20.0F, 46.0F, 2.0F, 68.0F, GRAF2, 9);
        // 12.4 px is 8 world units at K. The outer ring is slightly larger and shifts toward
        // orange as the lamps brighten.
        float mx = sx(MUNON_Z), my = sy(MUNON_Y), r = 12.4F;
        disco(g, mx, my, r + 0.8F, DibujoGui.mezcla(0xFF3A2410, NARANJA, 0.8F * luzOn));
        disco(g, mx, my, r, GRAF);
        disco(g, mx, my, r * 0.4F, GRAF3);
        luz(g, 1.0F, 26.0F, 2.0F, 66.0F, NARANJA, 0.7F * luzOn);
    }

    private static void canon(GuiGraphics g, VisualCondensador v, float e, boolean extrae, boolean trabaja) {
        float ca = Mth.cos(e), sa = Mth.sin(e);
        // Tubo converts barrel-local (u along the barrel, w across it) into GUI points for this
        // elevation.
        Tubo q = new Tubo(ca, sa);
        // Breech from u = −14 to 8, then the barrel body to u = 56, with a slightly larger radius.
        q.caja(g, -14.0F, 8.0F, 11.0F, GRAF, 1.0F);
        q.caja(g, 8.0F, 56.0F, 12.5F, GRAF2, 1.0F);
        // Franjas del cañón que laten mientras extrae.
        float lat = extrae ? 0.35F + 0.25F * Mth.sin(v.tiempo * 6.0F) : trabaja ? 0.2F : 0.08F;
        // Three stripes at u = 22, 32 and 42. The pulse mix is 0.1–0.6 while extracting, 0.2 when
        // only working and 0.08 when idle.
        for (float u : new float[]{22.0F, 32.0F, 42.0F}) {
            q.cuad(g, u, -12.6F, u + 2.2F, 12.6F, DibujoGui.mezcla(0xFF1A0C2A, VIO, lat));
        }

        // Rings sit at u = 27, 37 and 47 with radii 21, 22 and 23. v.anillos holds each ring's
        // spin in degrees.
        for (int k = 0; k < 3; k++) {
            float u = 27 + 10 * k;
            float rr = 21 + k;
            q.caja(g, u - 3.0F, u + 3.0F, rr, GRAF3, 1.1F);
            float giro = v.anillos[k] * Mth.DEG_TO_RAD;
            // Two markers 180° apart on each ring. One on the far side (cos ≤ −0.2) is skipped, so
            // markers appear to travel around the ring as it spins.
            for (int m = 0; m < 2; m++) {
                float a = giro + m * Mth.PI;
                if (Mth.cos(a) <= -0.2F) {
                    continue;
                }
                float w = Mth.sin(a) * (rr - 2.0F);
                q.cuad(g, u - 0.8F, w - 1.2F, u + 0.8F, w + 1.2F, DibujoGui.mezcla(0xFF3A2410, NARANJA, trabaja ? 0.9F : 0.3F));
            }
        }

        // Muzzle flare widens from ±13 to ±17.5, then a 1.5-unit lip brightened by 35 %.
        q.poli(g, 56.0F, -13.0F, 62.0F, -17.5F, 62.0F, 17.5F, 56.0F, 13.0F, GRAF2);
        q.cuad(g, 62.0F, -17.5F, 63.5F, 17.5F, escala(GRAF2, 1.35F));
        // Orange trim strip along the top edge of the barrel body.
        q.cuad(g, 10.0F, 12.6F, 54.0F, 13.4F, DibujoGui.mezcla(0xFF3A2410, NARANJA, trabaja ? 0.9F : 0.25F));

    }

    /** Cañón proyectado a la GUI según la elevación: u a lo largo del eje desde el muñón, w
     *  lateral. dz = -u*ca + w*sa, dy = u*sa + w*ca. */
    private record Tubo(float ca, float sa) {
        /**
         * With u = BOCA and w = 0 this reproduces the muzzle point bx, by computed in escena.
         */
        float x(float u, float w) {
            return sx(MUNON_Z - u * ca + w * sa);
        }

        float y(float u, float w) {
            return sy(MUNON_Y + u * sa + w * ca);
        }

        void poli(GuiGraphics g, float u0, float w0, float u1, float w1, float u2, float w2, float u3, float w3, int c) {
            DibujoGui.cuad(g, x(u0, w0), y(u0, w0), c, x(u1, w1), y(u1, w1), c, x(u2, w2), y(u2, w2), c, x(u3, w3), y(u3, w3), c);
        }

        void cuad(GuiGraphics g, float u0, float w0, float u1, float w1, int c) {
            poli(g, u0, w0, u1, w0, u1, w1, u0, w1, c);
        }

        /**
         * Cylinder shading in three quads: the full band at factor k, a brighter top strip from
         * 0.55r to r, and a darker bottom strip from −r to −0.6r.
         */
        void caja(GuiGraphics g, float u0, float u1, float r, int c, float k) {
            cuad(g, u0, -r, u1, r, escala(c, k));
            cuad(g, u0, r * 0.55F, u1, r, escala(c, k * 1.18F));
            cuad(g, u0, -r, u1, -r * 0.6F, escala(c, k * 0.7F));
        }
    }

    private static void tanque(GuiGraphics g, CondensadorBE c, VisualCondensador v, float t) {
        // The tank spans z 9–21 and y 23–54. Because sy flips, y0 is the top edge and y1 the
        // bottom.
        float x0 = sx(9.0F), x1 = sx(21.0F), y0 = sy(54.0F), y1 = sy(23.0F);
        float lleno = c.llenado();
        boolean rico = c.gasEnriquecido();
        int base = rico ? 0xFFB0622A : 0xFFB25CFF, chispa = rico ? 0xFFFFD08A : 0xFFFF9A5A;
        caja(g, x0, y0, x1, y1, 0xFF0C0A14);
        // Liquid surface. With lleno = 0.5: y0 ≈ 168.3 and y1 ≈ 216.35, so arriba ≈ 192.3.
        float arriba = y1 - (y1 - y0) * lleno;
        if (lleno > 0.02F) {
            caja(g, x0, arriba, x1, y1, DibujoGui.alfa(base, 56));
            // Motas de gas girando dentro del tanque.
            float giro = v.galaxia[0] * Mth.DEG_TO_RAD;
            for (int k = 0; k < 18; k++) {
                float u = giro / (2 * Mth.PI) * 2.5F + k / 18.0F;
                // hsh(k, 3) fixes each mote's depth within the liquid, so motes keep their level
                // as the fill changes proportionally.
                float yy = y1 - (y1 - arriba) * hsh(k, 3);
                float xx = x0 + (x1 - x0) * (0.5F + 0.42F * Mth.sin(u * 2 * Mth.PI + k));
                // Motes within 1 px of the surface are skipped so none sit above the surface line.
                // Every third mote uses the spark colour.
                if (yy > arriba + 1.0F) {
                    mota(g, xx, yy, 3.4F, 2.0F, (k % 3 == 0 ? chispa : base), 110);
                }
            }
            caja(g, x0, arriba, x1, arriba + 1.0F, DibujoGui.alfa(rico ? 0xFFFFE0C0 : 0xFFE0C0FF, 180));
        }
        caja(g, x0 + 2.0F, y0 + 2.0F, x0 + 4.0F, y1 - 2.0F, DibujoGui.alfa(0xFFFFFFFF, 20));
        // Dark ribs at both ends and the middle of the tank.
        for (float z : new float[]{9.0F, 15.0F, 21.0F}) {
            caja(g, sx(z) - 1.0F, y0, sx(z) + 1.0F, y1, GRAF3);
        }
    }

    // ---- Pluma de gas (de la tobera a la nebulosa) ----
    private static final float[] PERFIL_X = {0.0F, 0.30F, 0.60F, 1.0F};
    /**
     * Alpha profile across the ribbon's half-width: PERFIL_A[k] applies at the fraction
     * PERFIL_X[k] of the half-width. Alpha is full at the centre line and 0 at the edge.
     */
    private static final float[] PERFIL_A = {1.0F, 0.70F, 0.24F, 0.0F};
    /**
     * TRAMOS is the number of segments along the plume. BOCANADAS is the number of drifting
     * sparks.
     */
    private static final int TRAMOS = 48, BOCANADAS = 60;

    /** Ancho de la envolvente a lo largo de la pluma (u de 0 a 1). */
    private static float embudo(float u) {
        // The plume envelope swells near the muzzle and then tapers toward the nebula. u = 0 → 11,
        // u = 0.3 → about 30.2, u = 1 → 31·0.12 ≈ 3.7.
        return (11.0F + 20.0F * suave(u / 0.30F)) * (1.0F - 0.88F * suave((u - 0.22F) / 0.78F));
    }

    private static float giro(float u) {
        // The twist grows quickly near the muzzle and then slowly. At u = 1 it is 7·ln 9 ≈ 15.4
        // rad.
        return 7.0F * (float) Math.log1p(u * 8.0F);
    }

    private static float llegada(float u, float desde) {
        // Soft leading edge: 0 before desde, rising to 1 over the next 6 % of the plume length.
        return Mth.clamp((u - desde) / 0.06F, 0.0F, 1.0F);
    }

    private static float lejos(float u) {
        // Dims the far end. The factor is 1 at the muzzle and about 0.70 at the nebula.
        return 0.65F + 0.35F * (float) Math.exp(-u * 2.0F);
    }

    private static void gas(GuiGraphics g, float bx, float by, float nx, float ny, int neb, float t, float chorro, float lanz) {
        // The launch must be under way for the plume to show. The strength is full once lanz ≥
        // about 0.714, and nothing is drawn at or below 0.01.
        float fuerza = chorro * suave(lanz * 1.4F);
        if (fuerza <= 0.01F) {
            return;
        }
        float dx = nx - bx, dy = ny - by, L = Mth.sqrt(dx * dx + dy * dy);
        // Unit normal to the muzzle-to-nebula line. Lateral offsets w are measured along it.
        float ox = -dy / L, oy = dx / L;
        // u = 0 is the muzzle and u = 1 the nebula. At lanz = 0, desde = 1 and nothing shows; at
        // lanz = 0.5 only u ≥ 0.5 is drawn, so the plume grows from the nebula back toward the
        // cannon.
        float desde = 1.0F - suave(lanz);
        Cinta cinta = new Cinta(bx, by, dx, dy, ox, oy);

        // Bruma bajo los jirones, en dos capas de distinto ancho.
        int[] brumaColor = {G_VIO, DibujoGui.mezcla(neb, G_VIO, 0.4F)};
        float[] brumaAncho = {1.35F, 0.80F}, brumaAlfa = {0.11F, 0.09F};
        for (int capa = 0; capa < 2; capa++) {
            for (int i = 0; i < TRAMOS; i++) {
                float u0 = i / (float) TRAMOS, u1 = (i + 1) / (float) TRAMOS;
                // A segment is skipped only when it ends before the leading edge. A segment that
                // straddles desde is still drawn and faded by llegada.
                if (u1 < desde) {
                    continue;
                }
                // The haze scales with chorro, not fuerza, and fades in over the first 4 % near
                // the muzzle.
                float a0 = brumaAlfa[capa] * chorro * llegada(u0, desde) * Mth.clamp(u0 / 0.04F, 0.0F, 1.0F) * lejos(u0);
                float a1 = brumaAlfa[capa] * chorro * llegada(u1, desde) * Mth.clamp(u1 / 0.04F, 0.0F, 1.0F) * lejos(u1);
                cinta.tramo(g, u0, u1, 0, 0, embudo(u0) * brumaAncho[capa], embudo(u1) * brumaAncho[capa], brumaColor[capa], a0, a1);
            }
        }

        // Jirones en espiral: primero el cuerpo oscuro, luego el brillo.
        int[] vetas = {neb, G_VIO, G_NAR};
        // Pass 0 lays dark bodies and pass 1 lays bright cores over them. The spark loop sits
        // inside this loop, so sparks are also drawn twice with matching styles.
        for (int pasada = 0; pasada < 2; pasada++) {
            boolean cuerpo = pasada == 0;
            for (int k = 0; k < 3; k++) {
                int col = cuerpo ? hondo(vetas[k]) : claro(vetas[k]);
                // The orange streamer (k == 2) is kept at 70 % of the others' opacity.
                float op = (cuerpo ? 0.42F : 0.34F) * (k == 2 ? 0.7F : 1.0F) * fuerza;
                for (int i = 0; i < TRAMOS; i++) {
                    float u0 = i / (float) TRAMOS, u1 = (i + 1) / (float) TRAMOS;
                    if (u1 < desde) {
                        continue;
                    }
                    float[] p0 = jiron(u0, k, t), p1 = jiron(u1, k, t);
                    // p0[1] is the depth factor, so a streamer dims while it swings behind the
                    // axis. Highlights also fade with distance from the muzzle through cerca.
                    float a0 = op * grumo(u0, k, t) * llegada(u0, desde) * p0[1] * (cuerpo ? 1.0F : cerca(u0));
                    float a1 = op * grumo(u1, k, t) * llegada(u1, desde) * p1[1] * (cuerpo ? 1.0F : cerca(u1));
                    cinta.tramo(g, u0, u1, p0[0], p1[0], anchoJiron(u0, cuerpo), anchoJiron(u1, cuerpo), col, a0, a1);
                }
            }
            // Chispas flotando
            for (int i = 0; i < BOCANADAS; i++) {
                float azar = hsh(i, 7);
                // Multiplying by the golden-ratio fraction spreads the starting phases evenly.
                // Each spark's speed varies with azar, and fase wraps from 1 back to 0.
                float fase = frac(i * 0.618034F + t * (0.035F + 0.02F * azar) * 2.2F);
                // Because fase rises, uu falls from 1 to 0, so sparks drift from the nebula toward
                // the muzzle.
                float uu = 1.0F - fase;
                if (uu < desde) {
                    continue;
                }
                // 2.39996 rad is the golden angle, which spreads the sparks around the axis.
                // giro(uu) makes each spark follow the plume's twist.
                float ang = i * 2.39996F + t * (1.2F + azar) + giro(uu);
                float radio = embudo(uu) * (0.4F + 0.6F * hsh(i, 8));
                float w = radio * Mth.cos(ang), detras = 0.55F + 0.45F * Mth.sin(ang);
                // Sparks fade in over the first sixth of their cycle and fade out in its last
                // 1/40. Sparks on the far side (detras near 0.1) are dimmer.
                float vida = Math.min(1.0F, fase * 6.0F) * Math.min(1.0F, (1.0F - fase) * 40.0F)
                        * llegada(uu, desde) * lejos(uu) * detras;
                float rr = Math.max(1.6F, (1.6F + 6.0F * suave(uu / 0.30F) + 2.4F * azar) * (1.0F - 0.8F * suave((uu - 0.22F) / 0.78F))) * (cuerpo ? 1.35F : 0.75F)
                        * 1.6F;
                // The colour cycles by index: one in five orange, two violet, one pink and one the
                // nebula colour.
                int col = switch (i % 5) {
                    case 0 -> G_NAR;
                    case 1, 2 ->
                        G_VIO;
                    case 3 ->
                        G_ROSA;
                    default ->
                        neb;
                };
                mota(g, bx + dx * uu + ox * w, by + dy * uu + oy * w, rr, rr, cuerpo ? hondo(col) : claro(col), (int) (255.0F * (cuerpo ? 0.30F : 0.20F) * fuerza * vida));
            }
        }
        // Tobera: resplandor en la boca del cañón.
        float lat = 1.0F + 0.12F * Mth.sin(t * 7.0F);
        // The muzzle glow pulses by ±12 % and scales with fuerza.
        mota(g, bx, by, 22.0F * lat, 22.0F * lat, DibujoGui.mezcla(neb, G_VIO, 0.5F), (int) (100.0F * fuerza));
        mota(g, bx, by, 8.0F * lat, 8.0F * lat, G_ROSA, (int) (128.0F * fuerza));
    }

    // Un jirón a lo largo de la pluma -> desplazamiento lateral del eje y factor de profundidad (más tenue detrás).
    private static float[] jiron(float u, int k, float t) {
        // The three streamers sit 120° (2.0944 rad) apart and share the plume's twist while
        // rotating over time.
        float ang = k * 2.0944F + giro(u) + t * 2.2F;
        // The radius wobbles by ±25 % around the envelope. The wobble is faded in over the first 5
        // % so all streamers leave the muzzle together.
        float r = embudo(u) * (1.0F + 0.25F * Mth.sin(giro(u) * 0.7F + t * 1.3F + k * 2) * Mth.clamp(u / 0.05F, 0.0F, 1.0F));
        // Returns the lateral offset and a depth factor between 0.1 and 1.0.
        return new float[]{r * Mth.cos(ang), 0.55F + 0.45F * Mth.sin(ang)};
    }

    /** Nudos y huecos que recorren cada jirón con el tiempo. */
    private static float grumo(float u, int k, float t) {
        // Cubing a sharpens the peaks into short bright knots. Before the ramps, the result stays
        // between 0.30 and 1.0.
        float a = 0.5F + 0.5F * Mth.sin(u * 40.0F + t * 4.5F + k * 1.7F);
        float b = 0.5F + 0.5F * Mth.sin(u * 15.0F + t * 2.1F + k * 4.1F);
        // The ramp starts slightly before the muzzle, so at u = 0 this factor is already 1/6.
        return (0.30F + 0.7F * a * a * a * b) * Mth.clamp((u + 0.01F) / 0.06F, 0.0F, 1.0F) * lejos(u);
    }

    /** Brillo mayor cerca de la tobera. */
    private static float cerca(float u) {
        // u = 0 → 1.0, u = 1 → about 0.19.
        return 0.15F + 0.85F * (float) Math.exp(-u * 3.0F);
    }

    private static float anchoJiron(float u, boolean cuerpo) {
        // The floor of 1.2 keeps the tip visible. Bodies are 1.4× and highlights 0.8× the base
        // width.
        return Math.max(1.2F, (2.6F + 6.0F * suave(u / 0.30F)) * (1.0F - 0.8F * suave((u - 0.22F) / 0.78F))) * (cuerpo ? 1.4F : 0.8F);
    }

    /**
     * Cinta a lo largo del eje de la pluma; cada tramo se dibuja a ambos lados
     * del centro con un perfil de alfa que se desvanece hacia los bordes.
     */
    private record Cinta(float bx, float by, float dx, float dy, float ox, float oy) {

        /**
         * Point on the plume: u runs along the axis (0 = muzzle, 1 = nebula) and w is a pixel
         * offset along the unit normal.
         */
        float x(float u, float w) {
            return bx + dx * u + ox * w;
        }

        float y(float u, float w) {
            return by + dy * u + oy * w;
        }

        /**
         * w0 and w1 are the centre offsets at each end, and h0 and h1 the half-widths. Segments
         * where both end alphas are tiny are skipped.
         */
        void tramo(GuiGraphics g, float u0, float u1, float w0, float w1, float h0, float h1, int color, float a0, float a1) {
            if (a0 <= 0.003F && a1 <= 0.003F) {
                return;
            }
            // Both sides of the centre line (s = −1 and s = 1), each split into the three profile
            // bands. Alpha is set per vertex, so it blends both along and across the ribbon.
            for (int s = -1; s <= 1; s += 2) {
                for (int k = 0; k < 3; k++) {

                    float f0 = PERFIL_X[k] * s, f1 = PERFIL_X[k + 1] * s;
                    int c00 = DibujoGui.alfa(color, opaco(a0 * PERFIL_A[k])), c01 = DibujoGui.alfa(color, opaco(a0 * PERFIL_A[k + 1]));
                    int c10 = DibujoGui.alfa(color, opaco(a1 * PERFIL_A[k])), c11 = DibujoGui.alfa(color, opaco(a1 * PERFIL_A[k + 1]));
                    DibujoGui.cuad(g,
                            x(u0, w0 + h0 * f0), y(u0, w0 + h0 * f0), c00,
                            x(u1, w1 + h1 * f0), y(u1, w1 + h1 * f0), c10,
                            x(u1, w1 + h1 * f1), y(u1, w1 + h1 * f1), c11,
                            x(u0, w0 + h0 * f1), y(u0, w0 + h0 * f1), c01);
                }
            }
        }
    }

    private static int opaco(float a) {
        // Converts a 0..1 opacity into an 8-bit alpha with clamping. For example, 0.5 → 128.
        return Mth.clamp(Math.round(a * 255.0F), 0, 255);
    }

    // Material a pequeña escala: celdas de TEXEL px con leve variación de tono y bisel.
    private static void bloque(GuiGraphics g, float z0, float y0, float z1, float y1, int color, int semilla) {
        // The rectangle is given in world units. Ya is the top because sy flips y.
        float X0b = sx(z0), X1b = sx(z1), Ya = sy(y1), Yb = sy(y0);
        int j = 0;
        for (float y = Ya; y < Yb - 0.01F; y += TEXEL, j++) {
            int i = 0;
            for (float x = X0b; x < X1b - 0.01F; x += TEXEL, i++) {
                // Tone falls from 1.04 at the top to 0.92 at the bottom, with ±4 % per-cell noise.
                // semilla shifts the hash so blocks don't share one pattern.
                float k = (1.04F - 0.12F * (y - Ya) / Math.max(1.0F, Yb - Ya)) * (1.0F + (hsh(i + semilla * 31, j + semilla * 7) - 0.5F) * 0.08F);
                // The last cell in each row and column is clipped to the block edge.
                caja(g, x, y, Math.min(x + TEXEL, X1b), Math.min(y + TEXEL, Yb), escala(color, k));
            }
        }
        // A one-pixel highlight on top (×1.5) and a shadow at the bottom (×0.55) give a bevel.
        caja(g, X0b, Ya, X1b, Ya + 1.0F, escala(color, 1.5F));
        caja(g, X0b, Yb - 1.0F, X1b, Yb, escala(color, 0.55F));
    }

    private static void luz(GuiGraphics g, float z0, float y0, float z1, float y1, int color, float nivel) {
        float x0 = sx(z0), x1 = sx(z1), ya = sy(y1), yb = sy(y0);
        // At nivel 0 the strip is mostly dark amber. At nivel 1 it is the full colour mixed 30 %
        // toward warm white. It is always at least 1 px tall.
        caja(g, x0, ya, x1, Math.max(yb, ya + 1.0F), DibujoGui.mezcla(DibujoGui.mezcla(0xFF2A1A0C, color, 0.2F + 0.8F * nivel), 0xFFFFF4E0, 0.3F * nivel));
        if (nivel > 0.05F) {
            // A halo is only added above 5 % brightness, and it is never smaller than 5 px.
            mota(g, (x0 + x1) / 2.0F, (ya + yb) / 2.0F, Math.max(5.0F, (x1 - x0) * 0.7F), Math.max(5.0F, (yb - ya) * 0.7F + 4.0F), color, (int) (70.0F * nivel));
        }
    }

    private static void tubo(GuiGraphics g, float za, float ya, float zb, float yb, float zc, float yc, float r, int color) {
        int n = 14;
        float px = 0.0F, py = 0.0F, pnx = 0.0F, pny = 0.0F;
        // Quadratic Bézier from (za, ya) through control (zb, yb) to (zc, yc), sampled at 15
        // points. Each quad joins the previous cross-section to the current one.
        for (int i = 0; i <= n; i++) {
            float s = (float) i / n, m = 1.0F - s;
            float x = sx(m * m * za + 2.0F * m * s * zb + s * s * zc), y = sy(m * m * ya + 2.0F * m * s * yb + s * s * yc);
            // The tangent is the curve's derivative. The y part is negated because sy flips the
            // axis.
            float tx = 2.0F * m * (zb - za) + 2.0F * s * (zc - zb), ty = -(2.0F * m * (yb - ya) + 2.0F * s * (yc - yb));
            float l = Mth.sqrt(tx * tx + ty * ty);
            // Normal to the tangent, scaled by r·K so the half-width is r world units.
            float qx = -ty / l * r * K, qy = tx / l * r * K;
            if (i > 0) {
                DibujoGui.cuad(g, px + pnx, py + pny, color, x + qx, y + qy, color, x - qx, y - qy, color, px - pnx, py - pny, color);
            }
            px = x;
            py = y;
            pnx = qx;
            pny = qy;
        }
    }

    private static void disco(GuiGraphics g, float cx, float cy, float r, int color) {
        int n = 24;
        for (int i = 0; i < n; i++) {
            // Each of the 24 wedges is passed as a quad that repeats the centre vertex, which
            // draws a triangle.
            float a0 = i * 2 * Mth.PI / n, a1 = (i + 1) * 2 * Mth.PI / n;
            DibujoGui.cuad(g, cx, cy, color, cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, color, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, color, cx, cy, color);
        }
    }

    /** Mota radial suave: centro opaco, borde transparente (gradiente por malla). */
    private static void mota(GuiGraphics g, float cx, float cy, float rx, float ry, int color, int alfaCentro) {
        if (alfaCentro <= 0) {
            return;
        }
        // Alpha is capped at 255. The inner ring sits at 40 % of the radius with 30 % of the
        // centre alpha; e.g. 200 → 60. The outer edge is transparent.
        int centro = DibujoGui.alfa(color, Math.min(255, alfaCentro));
        int medio = DibujoGui.alfa(color, Math.min(255, alfaCentro) * 3 / 10), borde = DibujoGui.alfa(color, 0);
        int n = 12;
        for (int i = 0; i < n; i++) {
            float a0 = i * 2 * Mth.PI / n, a1 = (i + 1) * 2 * Mth.PI / n;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            DibujoGui.cuad(g, cx, cy, centro, cx + rx * 0.4F * c0, cy + ry * 0.4F * s0, medio, cx + rx * 0.4F * c1, cy + ry * 0.4F * s1, medio, cx, cy, centro);
            DibujoGui.cuad(g, cx + rx * 0.4F * c0, cy + ry * 0.4F * s0, medio, cx + rx * c0, cy + ry * s0, borde, cx + rx * c1, cy + ry * s1, borde, cx + rx * 0.4F * c1, cy + ry * 0.4F * s1, medio);
        }
    }

    private static void caja(GuiGraphics g, float x0, float y0, float x1, float y1, int color) {
        // Axis-aligned quad with one flat colour.
        DibujoGui.cuad(g, x0, y0, color, x0, y1, color, x1, y1, color, x1, y0, color);
    }

    /**
     * Scales RGB and keeps alpha, clamping each channel. For example, GRAF × 1.5: 0x2B → 65, 0x30
     * → 72, 0x38 → 84.
     */
    private static int escala(int color, float k) {
        int r = Mth.clamp(Math.round(((color >> 16) & 0xFF) * k), 0, 255);
        int gg = Mth.clamp(Math.round(((color >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp(Math.round((color & 0xFF) * k), 0, 255);
        return color & 0xFF000000 | r << 16 | gg << 8 | b;
    }

    /**
     * Darkens green most (×0.6), tilting colours toward magenta for the plume bodies. The result
     * is always opaque.
     */
    private static int hondo(int c) {
        int r = Math.round(((c >> 16) & 0xFF) * 0.75F);
        int gg = Math.round(((c >> 8) & 0xFF) * 0.6F);
        int b = Math.round((c & 0xFF) * 0.8F);
        return 0xFF000000 | r << 16 | gg << 8 | b;
    }

    private static int claro(int c) {
        // Moves 25 % toward white after forcing full alpha on the input.
        return DibujoGui.mezcla(0xFF000000 | c, 0xFFFFFFFF, 0.25F);
    }

    private static float suave(float x) {
        // Smoothstep after clamping to 0..1: 0 and 1 are flat, and 0.5 → 0.5.
        x = Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    private static float frac(float v) {
        // Fractional part, also for negatives. For example, −0.25 → 0.75.
        return v - (float) Math.floor(v);
    }

    private static float hsh(int i, int j) {
        // Integer hash; the products wrap on int overflow. The same (i, j) always gives the same
        // value in 0..1, which keeps specks, noise and spark traits stable between frames.
        int h = i * 374761393 ^ j * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        return (h & 0xFFFFFFFFL) / 4294967295.0F;
    }

    // Columna derecha
    private void columna(GuiGraphics g, Font font, int mxf, int myf, float t, float pt) {
        ObjetoProfundo o = menu.objetivo();

        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.condensador.objetivo").getString(), C0, 54, 0xFF8A919B, 0.80F);
        if (o == null) {
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.condensador.ninguno").getString(), C0, 64, 156, 0xFF8A919B, 0.95F);
        } else {
            // The target name followed by its altitude rounded to whole degrees, wrapped to 156
            // px.
            TextoFino.ajustado(g, font, o.nombre().getString() + ", " + Math.round(AppCondensadorEscaner.altura(o, pt)) + "°", C0, 64, 156, 0xFFEBF1F7, 0.95F);
        }
        int ye = 94;
        int ys = 150;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 3; i++) {
                // The slot x is (207 + i·19)·2 − 2, giving 412, 450 and 488. The two output slots
                // are tinted violet while condensing.
                EstacionProduccionOs.slot36(g, (207 + i * 19) * 2 - 2, ye, 0);
            }
            for (int i = 0; i < 2; i++) {
                EstacionProduccionOs.slot36(g, (207 + i * 19) * 2 - 2, ys, menu.condensando() ? 0xFFB06AFF : 0);
            }
        });

        // Flushes the slot backgrounds before their labels are drawn.
        DibujoGui.vaciar(g);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.compactador.entradas").getString(), C0, ye - 10, 0xFF8A919B, 0.80F);
        TextoFino.dibujar(g, font, Component.translatable("gui.celestech.condensador.salidas").getString(), C0, ys - 10, 0xFF8A919B, 0.80F);

        int px0 = 490;
        int px1 = 526;
        int py = ys + 17;
        EstacionProduccionOs.dibujarFlechaProgreso(g, px0, px1, py, menu.progreso(), 0xFFB06AFF, menu.condensando(), t);

        // Tanques en columna compacta.
        DibujoGui.vaciar(g);
        tanques(g, font);

        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        int color = colorEstado();
        boolean trabaja = extrae(menu.estado(), menu.pausa()) || menu.condensando();
        // dibujar reports whether the mouse is over the plate. The tooltip for that is drawn at
        // the very end so it sits above everything else.
        boolean encima = PlacaEstadoOs.dibujar(g, font, C0, PLACA_Y0, C1 - 6, PLACA_Y1, textoEstado().getString(), color, iconoEstado(), apagada, trabaja, mxf, myf);
        // The release button only exists when there is a target, the same condition alClic checks.
        if (o != null) {
            boolean sobre = mxf >= SX0 && mxf < SX1 && myf >= SY0 && myf < SY1;
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, SX0, SY0, SX1, SY1, sobre ? 0xFF4A2018 : 0xFF3A1810);
                DibujoGui.rect(g, SX0, SY0, SX1, SY0 + 1, sobre ? 0xFFFF8A70 : 0xFF6A3020);
            });
            DibujoGui.vaciar(g);
            TextoFino.centradoAjustado(g, font, Component.translatable("condensador.celestech.soltar").getString(), (SX0 + SX1) / 2.0F, SY0 + 3, SX1 - SX0 - 6.0F, 0xFFFFB0A0, 0.85F);
            TextoFino.derechaAjustado(g, font, Component.translatable("condensador.celestech.caudal", o.caudal()).getString(), C1 - 8.0F, SY0 + 3, 88.0F, 0xFF8A919B, 0.80F);
        }
        // Pista: pausa explícita o indicación de uso.
        String pista;
        int colPista = 0xFF8A919B;
        // Precedence: stopped or pause 6, then no target, then the text from pausaLarga. A null
        // hint draws nothing, and that last hint takes the status colour.
        if (apagada || menu.pausa() == 6) {
            pista = Component.translatable("gui.celestech.generador.pista.parado").getString();
        } else if (o == null) {
            pista = Component.translatable("gui.celestech.condensador.pista.objetivo").getString();
        } else {
            pista = AppCondensadorEscaner.pausaLarga(menu, pt);
            colPista = color;
        }
        if (pista != null) {
            TextoFino.centradoAjustado(g, font, pista, CC, Y1 - 13, 156, colPista, 0.75F);
        }
        if (encima) {
            PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
        }
    }

    private void tanques(GuiGraphics g, Font font) {
        int y0 = 86, y1 = 186;
        CondensadorBE c = menu.condensador;
        // Fill fractions for gas, first input and second input. Each is clamped before use, so
        // overfull values still draw a full bar.
        float[] lleno = {menu.gas() / (float) CondensadorBE.CAPACIDAD_GAS, menu.entrada() / (float) CondensadorBE.CAPACIDAD_ENTRADA, menu.entrada2() / (float) CondensadorBE.CAPACIDAD_ENTRADA};
        int[] color = {c.gasEnriquecido() ? 0xFFFF9A4A : SIN_OBJETIVO, colorFluido(c.fluidoEntrada()), colorFluido(c.fluidoEntrada2())};
        String[] nombre = {Component.translatable("gui.celestech.condensador.gas").getString(), simbolo(c.fluidoEntrada()), simbolo(c.fluidoEntrada2())};
        DibujoGui.lote(g, () -> {
            for (int k1 = 0; k1 < 3; k1++) {
                // Bars at x = 534, 548 and 562, each 10 px wide and 100 px tall. A half-full tank
                // gives top = 186 − 50 = 136.
                int x = 534 + k1 * 14;
                DibujoGui.rect(g, x - 1, y0 - 1, x + 11, y1 + 1, 0xFF2C333C);
                DibujoGui.rect(g, x, y0, x + 10, y1, 0xFF0B0E12);
                int top = y1 - Math.round((y1 - y0) * Mth.clamp(lleno[k1], 0.0F, 1.0F));
                if (top < y1) {
                    DibujoGui.rect(g, x, top, x + 10, y1, DibujoGui.alfa(color[k1], 220));
                    DibujoGui.rect(g, x, top, x + 10, top + 1, DibujoGui.alfa(0xFFFFFFFF, 150));
                }
            }
        });
        DibujoGui.vaciar(g);
        for (int k = 0; k < 3; k++) {
            // Labels are centred under each bar at x + 5.
            TextoFino.centradoAjustado(g, font, nombre[k], 539 + k * 14, y1 + 5, 14, 0xFF8A919B, 0.70F);
        }

    }

    // Color de tinte del fluido; uno neutro si está vacío o no tiene tinte.
    private static int colorFluido(FluidStack f) {
        // An empty stack, or a white tint (no tint), falls back to the same neutral blue.
        // Otherwise the tint is forced opaque.
        if (f.isEmpty()) {
            return 0xFF6E9AC8;
        }
        int c = 0xFF000000 | IClientFluidTypeExtensions.of(f.getFluid()).getTintColor(f);
        return c == 0xFFFFFFFF ? 0xFF6E9AC8 : c;
    }

    private static String simbolo(FluidStack f) {
        if (f.isEmpty()) {
            return "-";
        }
        // Spanish and English registry paths map to the same symbol. Unknown paths use their first
        // two letters in upper case ("neon" → "NE"), and an empty path gives an empty label.
        String id = BuiltInRegistries.FLUID.getKey(f.getFluid()).getPath();
        // Símbolo químico corto para la etiqueta del tanque; si no se conoce, las dos primeras letras del id.
        return switch (id) {
            case "helio", "helium" ->
                "He";
            case "deuterio", "deuterium" ->
                "D";
            case "hidrogeno", "hydrogen" ->
                "H₂";
            case "oxigeno", "oxygen" ->
                "O₂";
            case "nitrogeno", "nitrogen" ->
                "N₂";
            case "argon" ->
                "Ar";
            case "water" ->
                "H₂O";
            default ->
                id.substring(0, Math.min(2, id.length())).toUpperCase(Locale.ROOT);
        };
    }

    // Botón «soltar»: envía la acción 1 a la máquina.
    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Only the left button (0) with a target set counts, inside the same rectangle the column
        // draws. A hit is consumed so the plate is not also clicked.
        if (boton == 0 && menu.objetivo() != null && mxf >= SX0 && mxf < SX1 && myf >= SY0 && myf < SY1) {
            EscritorioOs.sonarClic(0.94F);
            AccionMaquinaPayload.enviar(menu.posicionMaquina(), 1, 0);
            return true;
        }
        // Any other click goes to the status plate, and its return value says whether that click
        // was handled.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), C1 - 6, PLACA_Y0, PLACA_Y1, mxf, myf, boton);
    }
}
