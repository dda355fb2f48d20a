/*
 * Draws the generator's production screen inside the OS: a round camera with the loaded astro and
 * machinery for its family, slot frames with labels, a status plate, a smoothed FE/t readout and a
 * 60-second production graph with event marks. Each dibujar call first takes a history sample if
 * half a second has passed, then draws the backdrop, then calls camara, ranuras and ficha in that
 * order, so later layers cover earlier ones. Production history sits in a static map keyed by
 * machine position, so a new app instance for the same block reuses it, while event flags live
 * only in this instance. camara writes faseGiro and faseCaida, which giroscopio and espiral read
 * later in the same frame. Clicks go to the status plate.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.astro.DanzaAstro;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.RelojFino;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.generador.EstadoGenerador;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.generador.GeneradorMenu;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Producción enteramente en espacio de pantalla: cámara del astro + ranuras + ficha + gráfica
 * de producción en 60 s (un punto por medio segundo) con marcas de evento.
 */
public final class AppGeneradorProd implements AppOs {

    /**
     * CX and CY are the camera's centre in screen pixels and RADIO its radius.
     */
    private static final int CX = 150, CY = 156, RADIO = 106;
    /**
     * Scales sizes given in a 152-unit reference space down to the camera: 106/152 ≈ 0.697, so 124
     * * K ≈ 86.5, which rounds to 86.
     */
    private static final float K = RADIO / 152f;
    /**
     * Generated once and shared by every instance. camara places each entry at e[0], e[1] times
     * RADIO, scales its alpha by e[2] and uses e[3] as its twinkle speed.
     */
    private static final float[][] FONDO = DibujoGui.estrellasDeFondo(60, 7);

    private final GeneradorMenu menu;
    private final RelojFino reloj = new RelojFino();
    private final InstrumentosFinos.Historico historia;
    /**
     * One flag per history sample, 120 of them to match the Historico capacity. The newest flag is
     * at the end, in step with the newest value in historia.
     */
    private final boolean[] historiaEvento = new boolean[120];
    /**
     * ultimaMuestra starts at -1, meaning no sample has been taken yet.
     */
    private float faseGiro, faseCaida, ultimaMuestra = -1;

    public AppGeneradorProd(GeneradorMenu menu) {
        this.menu = menu;
        // Any instance opened for the same block gets the same Historico.
        this.historia = Historias.de(menu.posicionMaquina());
    }

    static final class Historias {
        private static final Map<BlockPos, InstrumentosFinos.Historico> MAPA = new HashMap<>();

        static InstrumentosFinos.Historico de(BlockPos pos) {
            // Once the map holds more than 64 entries, the whole map is emptied, not just one
            // entry. Every position then starts a fresh history, though instances that already
            // hold a Historico keep using it.
            if (MAPA.size() > 64) MAPA.clear();
            // immutable() keeps the key from changing after insertion. 120 samples at one per 0.5
            // s cover the 60 s the graph shows.
            return MAPA.computeIfAbsent(pos.immutable(), p -> new InstrumentosFinos.Historico(120));
        }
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

    /** Texto del estado; con un evento en marcha, el del evento según el astro. */
    public static Component textoEstado(EstadoGenerador estado, boolean evento, @Nullable TipoAstro astro) {
        // The event text needs three things: the generator is running, an event is active and an
        // astro is loaded. In any other case the key comes from the state name, so SIN_MATERIA
        // gives "gui.celestech.generador.estado.sin_materia".
        if (estado == EstadoGenerador.FUNCIONANDO && evento && astro != null) {
            String clave = switch (astro) {
                case ESTRELLA_FULGURANTE -> "fulguracion";
                case HIPERGIGANTE -> "erupcion";
                default -> "estallido";
            };
            return Component.translatable("gui.celestech.generador.evento." + clave);
        }
        return Component.translatable("gui.celestech.generador.estado." + estado.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The switch expression has no default and names each state, so adding a state to
     * EstadoGenerador means adding a case here.
     */
    public static int colorEstado(EstadoGenerador estado, boolean evento) {
        return switch (estado) {
            case FUNCIONANDO -> evento ? 0xFFFFFFFF : 0xFF8FE3A8;
            case LLENO -> 0xFFFFD27A;
            case SIN_ASTRO, PARADO -> 0xFF8A919B;
            case SIN_MATERIA -> 0xFFFF9A5A;
            case TIER_INSUFICIENTE, ASTRO_EQUIVOCADO -> 0xFFFF6A5A;
        };
    }

    /** FE/t abreviado con sufijo ("28.71k"). */
    public static String formatoFE(long fe) {
        // Anything below 1000, negative values included, is printed plainly with no suffix.
        if (fe < 1000) return Long.toString(fe);
        String[] sufijos = {"k", "M", "G"};
        double v = fe;
        int i = -1;
        // i starts at -1, and fe ≥ 1000 always runs the loop at least once, so i ends at 0 or
        // more. The loop stops at "G", so 5e12 prints as "5000G". Trace for 28710: v = 28.71, i =
        // 0, which is below 100 but not below 10, so "%.2f" gives "28.71k"; 1234567 gives 1.23M.
        while (v >= 1000 && i < sufijos.length - 1) {
            v /= 1000;
            i++;
        }
        return String.format(v < 10 ? "%.2f%s" : v < 100 ? "%.1f%s" : "%.0f%s", v, sufijos[i]);
    }

    private boolean produce() {
        // Every production visual and the recorded value are gated on this flag from the current
        // state.
        return menu.estado().produce();
    }

    /** Color del astro aclarado, u {@code otro} si no hay astro. */
    private int colorAstro(int otro) {
        TipoAstro a = menu.astro();
        // Forces full alpha on the astro's colour and blends it 25% toward white.
        return a == null ? otro : DibujoGui.mezcla(0xFF000000 | a.color(), 0xFFFFFFFF, 0.25f);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
        // 1) Historial: un punto cada 0.5 s, con el evento de ese instante para marcarlo.
        if (velocidadMuestra(t)) {
            // Shifts the flags one place left and drops the oldest, then adds the value, then sets
            // the newest flag, so flag and value share an index. Periods without production are
            // stored as 0.
            System.arraycopy(historiaEvento, 1, historiaEvento, 0, historiaEvento.length - 1);
            historia.anadir(produce() ? menu.produccion() : 0);
            historiaEvento[historiaEvento.length - 1] = menu.evento();
        }

        // 2) Soporte de la izquierda y tarjeta de la derecha.
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, 24, 46, 276, 266, 0xFF0A0D12);
            DibujoGui.rect(g, 24, 46, 276, 48, 0xFF363E4A);
        });
        EstacionProduccionOs.tarjeta(g, 276, 46, 576, 266, colorAstro(0xFFF5A642));
        // Everything up to here is the backdrop; the camera and text drawn after it go on top.
        DibujoGui.vaciar(g);

        // 3) Cámara, ranuras y ficha.
        camara(g, font, pt, t);
        ranuras(g, font);
        ficha(g, font, t, mxf, myf);
    }

    private boolean velocidadMuestra(float t) {
        // Toca muestrear cada 0.5 s, o de nuevo si el reloj retrocede.
        if (ultimaMuestra < 0 || t - ultimaMuestra >= 0.5f || t < ultimaMuestra) {
            ultimaMuestra = t;
            return true;
        }
        return false;
    }

    private void camara(GuiGraphics g, Font font, float pt, float t) {
        TipoAstro astro = menu.astro();
        FamiliaAstro familia = menu.familia();
        // suyo is true only when an astro is loaded and it belongs to this generator's family.
        boolean suyo = astro != null && familia.contiene(astro);
        // Target activity is 1.4 while producing with an event, 1.0 while producing, 0.3 when idle
        // with a matching astro and 0.15 otherwise, eased toward at rate 6. Most uses cap it at 1,
        // but the spin speed below does not: an event spins at 0.4 + 2.4 * 1.4 = 3.76 against 2.8
        // without one.
        float actividad = reloj.suave("act", produce() ? (menu.evento() ? 1.4f : 1.0f) : (suyo ? 0.3f : 0.15f), 6);
        faseGiro = reloj.fase("giro", 0.4f + 2.4f * actividad);
        // The inward drift speed for the black-hole spiral eases between 0.25 while producing and
        // 0.05 when idle.
        faseCaida = reloj.fase("caida", reloj.suave("velCaida", produce() ? 0.25f : 0.05f, 4));
        // Without a matching astro, a fixed dark brown tints the camera.
        int tinte = suyo ? 0xFF000000 | astro.color() : 0xFF3A2410;

        // Everything drawn until soltarRecorte is clipped to this region.
        DibujoGui.recortar(g, 12, 23, 138, 133);

        // Fondo: discos concéntricos teñidos y estrellas que titilan.
        for (int k = 10; k >= 1; k--)
            DibujoGui.disco(g, CX, CY, RADIO * k / 10,
                    DibujoGui.mezcla(DibujoGui.mezcla(0xFF100C0A, tinte, 0.10f + 0.12f * Math.min(1f, actividad)),
                            0xFF060504, k / 10f));
        DibujoGui.lote(g, () -> {
            for (float[] e : FONDO) {
                // Brightness swings between 0.3 and 1.0. The e[2] * 10 offset keeps the stars out
                // of phase with each other.
                float b = 0.3f + 0.7f * (0.5f + 0.5f * Mth.sin(t * e[3] + e[2] * 10f));
                int x = Math.round(CX + e[0] * RADIO), y = Math.round(CY + e[1] * RADIO);
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(0xFFFFFFFF, (int) (e[2] * 100 * b)));
            }
        });

        // Drawn before the family machinery and the astro, so both cover the conduit where they
        // overlap.
        conducto(g, tinte);
        switch (familia) {
            case ENANAS -> emisores(g, t, actividad, tinte);
            case GIGANTES -> ondasDeCalor(g, t, actividad, tinte);
            case NEUTRONES -> giroscopio(g, actividad, false);
            case AGUJEROS -> espiral(g, t, actividad);
        }
        // The ref switch below has no default, so it names every family, and the astro is drawn
        // only when it belongs here.
        if (suyo) {
            // Tamaño de referencia de cada familia, llevado a la escala de la cámara.
            float ref = switch (familia) {
                case ENANAS -> 184f;
                case GIGANTES -> 172f;
                case NEUTRONES -> 120f;
                case AGUJEROS -> 192f;
            };
            // For ENANAS, 184 * K ≈ 128.3 before the pose scale is applied.
            float base = ref * K;
            // La pose de la danza del astro escala el tamaño y la luz.
            DanzaAstro.Pose danza = menu.generador != null
                    ? menu.generador.poseDanza(pt) : DanzaAstro.Pose.NORMAL;
            base *= danza.escala();
            // Converts to a pixel radius: base 128.3 with radioForja 8 gives 64.
            int radio = Math.round(base * astro.radioForja() / 16f);
            // Halo solo para astros por debajo de tier 5.
            if (astro.tier() < 5) {
                // The halo radius is 1.7 × radio + 8. Its alpha is (40 + 60·activity) times a
                // flicker of 0.9 to 1.0 times the pose light capped at 1.6, then capped at 160.
                // Full activity, light 1 and the flicker at its peak give 100.
                DibujoGui.brilloSuave(g, CX, CY, Math.round(radio * 1.7f) + 8, tinte,
                        (int) Math.min(160, (40 + 60 * Math.min(1f, actividad))
                                * (0.9f + 0.1f * Mth.sin(t * 1.7f))
                                * Math.min(1.6f, danza.luz())));
            }
            // Drawn before the astro, so the astro covers the foot of the beam.
            if (familia == FamiliaAstro.NEUTRONES && produce()) hazPulsar(g, radio, t, tinte, astro == TipoAstro.MAGNETAR);
            DibujoGui.astro(g, astro, CX, CY, base, pt, t);
        }

        // Giroscopio de delante y brillo del evento, por encima del astro.
        PoseStack ps = g.pose();
        ps.pushPose();
        // The push and translate of 250 lift the front gyroscope half and the event glow above the
        // astro. The pop restores the pose for the layers after it.
        ps.translate(0, 0, 250);
        if (familia == FamiliaAstro.NEUTRONES) giroscopio(g, actividad, true);
        if (menu.evento()) DibujoGui.brilloSuave(g, CX, CY, 84, tinte, (int) (50 + 20 * Mth.sin(t * 2.5f)));
        DibujoGui.vaciar(g);
        ps.popPose();
        // The clip is released before the bezel so the ring and its rivets can reach past the
        // camera's edge.
        DibujoGui.soltarRecorte(g);

        // Aro de la cámara, fuera del recorte.
        ps.pushPose();
        ps.translate(0, 0, 250);
        bisel(g, CX, CY, RADIO, actividad);
        DibujoGui.vaciar(g);
        ps.popPose();

        // Aviso de la cámara por encima del aro.
        ps.pushPose();
        // A depth of 260 puts the warning above the bezel at 250.
        ps.translate(0, 0, 260);
        // The warning shows only without a matching astro: grey "empty" when no astro is loaded,
        // red "other generator" when the astro belongs to another family.
        if (!suyo) {
            Component aviso = Component.translatable(
                    astro == null ? "gui.celestech.generador.vacio" : "gui.celestech.generador.otro_generador");
            TextoFino.centradoAjustado(g, font, aviso.getString(), CX, 148, 220,
                    astro == null ? 0xFF8A919B : 0xFFFF6A5A, 1.3f);
        }
        ps.popPose();
    }

    /** Aro metálico con ocho remaches; la luz de los remaches sigue la actividad. */
    static void bisel(GuiGraphics g, int cx, int cy, int radio, float actividad) {
        // Rivet light goes from dark brown at zero activity to orange at activity 1 or more.
        int luz = DibujoGui.mezcla(0xFF4A2608, 0xFFFF9A3A, Math.min(1f, actividad));
        DibujoGui.lote(g, () -> {
            int[] tonos = {0xFF0B0908, 0xFF4D545E, 0xFF2A2E35, 0xFF2A2E35, 0xFF1F1B17, 0xFF151210};
            // Six rings, one pixel each, cover radii from radio - 3 to radio + 2 and form the
            // rim's shading.
            for (int d = 0; d < tonos.length; d++) DibujoGui.anillo(g, cx, cy, radio - 3 + d, tonos[d], 1);
            for (int k = 0; k < 8; k++) {
                // Eight rivets 45° apart, offset by 22.5° so none sits on the horizontal or
                // vertical axis.
                float a = k * (float) (Math.PI * 2) / 8 + (float) (Math.PI / 8);
                int x = Math.round(cx + Mth.cos(a) * radio), y = Math.round(cy + Mth.sin(a) * radio);
                DibujoGui.rect(g, x - 4, y - 4, x + 4, y + 4, 0xFF2A2E35);
                DibujoGui.rect(g, x - 4, y - 4, x + 4, y - 3, 0xFF4D545E);
                DibujoGui.rect(g, x - 4, y + 3, x + 4, y + 4, 0xFF151210);
                DibujoGui.rect(g, x - 2, y - 2, x + 2, y + 2, luz);
            }
        });
    }

    private void conducto(GuiGraphics g, int tinte) {
        // x0 is where the line y = 212, which is 56 below CY, crosses the camera circle: sqrt(106²
        // − 56²) = 90, so x0 = 150 + 90 − 4 = 236. x1 = 276 is the left edge of the card.
        int y = 212, x0 = CX + Math.round(Mth.sqrt(RADIO * RADIO - 56f * 56f)) - 4, x1 = 276;
        boolean produce = produce();
        // Flow speed rises with the log of the output: 1000 FE/t gives 4 + 3 = 7, and anything of
        // 10 or less gives 5. When idle the phase speed is 0, so the pattern freezes.
        float fase = reloj.fase("flujo", produce ? reloj.suave("velFlujo", 4f + (float) Math.log10(Math.max(10, menu.produccion())), 4) : 0f);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y - 3, x1, y + 5, 0xFF0B0908);
            DibujoGui.rect(g, x0, y - 2, x1, y + 4, 0xFF2A2E35);
            DibujoGui.rect(g, x0, y - 2, x1, y - 1, 0xFF4D545E);
            for (int x = x0; x < x1; x += 2) {
                // Sets a brightness wave that travels along x in 2-pixel cells. Idle cells stay at
                // a dim 0.06.
                float b = produce ? 0.55f + 0.45f * Mth.sin(fase * 1.6f - x * 0.12f) : 0.06f;
                DibujoGui.rect(g, x, y, Math.min(x + 2, x1), y + 2, DibujoGui.mezcla(0xFF4A2608, DibujoGui.mezcla(tinte, 0xFFFFE2B8, 0.4f), b));
            }
            DibujoGui.rect(g, x1 - 4, y - 5, x1, y + 7, 0xFF434953);
        });
    }

    /** Dos emisores opuestos sobre el eje vertical, con haces hacia el astro. */
    private void emisores(GuiGraphics g, float t, float actividad, int tinte) {
        // signo −1 is the upper emitter and +1 the lower one. It is copied into s so the lambdas
        // can capture it.
        for (int signo = -1; signo <= 1; signo += 2) {
            int s = signo;
            // round(124 * K) = 86, so the emitters sit at y = 70 and y = 242.
            int y = CY + s * Math.round(124 * K);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, 133, y - 4, 168, y + 6, 0xFF2A2D33);
                // The orange strip goes on the side of the housing that faces the centre.
                DibujoGui.rect(g, 133, s < 0 ? y + 4 : y - 4, 168, s < 0 ? y + 6 : y - 2, 0xFFFF9A3A);
                DibujoGui.rect(g, 143, y - 8, 159, y + 10, 0xFF1B1E23);
                DibujoGui.rect(g, 143, y - 8, 159, y - 6, 0xFF3C424C);
            });
            int a = (int) (90 * Math.min(1f, actividad));
            // El haz va de la boca del emisor hasta cerca del centro.
            DibujoGui.lote(g, () -> {
                // min and max let the same loop run in both directions. The top beam runs from y =
                // 78 to 189 and the bottom one from 123 to 234, since round(48 * K) = 33.
                int yIni = y - s * 8, yFin = CY - s * Math.round(48 * K);
                int y0 = Math.min(yIni, yFin), y1 = Math.max(yIni, yFin);
                for (int k = 0; k < 3; k++)
                    for (int yy = y0; yy < y1; yy += 4) {
                        // Three strands 4 pixels apart, each jittering by up to 1.4 pixels at its
                        // own speed. The middle strand (k = 1) is whiter and 40 alpha stronger.
                        float temblor = Mth.sin(t * (13 + k * 5) + k * 2 + yy * 0.21f) * 1.4f;
                        int x = Math.round(CX + (k - 1) * 4 + temblor);
                        DibujoGui.rect(g, x, yy, x + 2, Math.min(yy + 4, y1), DibujoGui.alfa(DibujoGui.mezcla(tinte, 0xFFFFFFFF, k == 1 ? 0.6f : 0.35f), k == 1 ? a + 40 : a));
                    }
            });
            // Boca del emisor.
            DibujoGui.brillo(g, CX, y - s * 7, 3, DibujoGui.alfa(DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.6f), (int) (120 + 135 * Math.min(1f, actividad))));
        }
    }

    private void ondasDeCalor(GuiGraphics g, float t, float actividad, int tinte) {
        for (int k = 0; k < 3; k++) {
            // Three rings a third of a cycle apart, cycling faster with higher activity. As fase
            // goes from 0 to 1, the radius grows from 60K to 152K (about 42 to 106 pixels) and the
            // alpha fades to 0.
            float fase = (t * 0.35f * (0.4f + actividad) + k / 3f) % 1f;
            int r = Math.round((60 + fase * 92) * K);
            DibujoGui.anillo(g, CX, CY, r, DibujoGui.alfa(tinte, (int) (110 * (1 - fase) * Math.min(1f, actividad))), 1);
        }
        // Cuatro colectores en las esquinas.
        int d = Math.round(116 * K);
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 gives the corners top-left, top-right, bottom-left and bottom-right.
            int x = CX + (i % 2 == 0 ? -d : d), y = CY + (i < 2 ? -d : d);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, x - 9, y - 9, x + 10, y + 10, 0xFF1B1E23);
                DibujoGui.rect(g, x - 9, y - 9, x + 10, y - 7, 0xFF3C424C);
                for (int b = -6; b <= 6; b += 4) DibujoGui.rect(g, x - 7, y + b, x + 8, y + b + 3, 0xFF5A3A24);
            });
            // Each collector pulses with its own phase. At zero activity carga stays at 0.3.
            float carga = 0.3f + 0.7f * (0.5f + 0.5f * Mth.sin(t * 4f + i * 1.6f)) * Math.min(1f, actividad);
            DibujoGui.brillo(g, x, y, 3, DibujoGui.alfa(0xFFFF8C1A, (int) (255 * carga)));
        }
    }

    private void giroscopio(GuiGraphics g, float actividad, boolean delante) {
        int[] colores = {0xFFFF9A3A, 0xFFFFC24D, 0xFFD08850};
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 3; k++) {
                // Three rings with radii of 100, 82 and 64 times K. a1 spins each one at its own
                // multiple of faseGiro, and a2 is a fixed tilt about the X axis.
                float r = (100 - k * 18) * K, a1 = faseGiro * (0.8f + k * 0.45f) + k * 2, a2 = 1.1f + k * 0.6f;
                for (int i = 0; i < 120; i++) {
                    float u = i * (float) (Math.PI * 2) / 120f;
                    Vector3f p = new Vector3f(Mth.cos(u) * r, Mth.sin(u) * r, 0).rotateX(a2).rotateY(a1);
                    // Splits each ring by depth: points with z ≥ 0 are drawn only in the front
                    // pass, which runs after the astro, and the rest in the back pass. This lets
                    // the astro sit between the two halves.
                    if ((p.z >= 0f) != delante) continue;
                    // The front half is brighter (200) than the back half (80), and both are
                    // scaled by 0.4 to 1.0 with activity.
                    int a = (int) ((delante ? 200 : 80) * (0.4f + 0.6f * Math.min(1f, actividad)));
                    int px = Math.round(CX + p.x), py = Math.round(CY + p.y);
                    DibujoGui.rect(g, px, py, px + 2, py + 2, DibujoGui.alfa(colores[k], a));
                }
            }
        });
    }

    private void hazPulsar(GuiGraphics g, int radio, float t, int tinte, boolean magnetar) {
        // La magnetar late suave; la pulsar normal da destellos agudos, como un faro.
        float latido = magnetar ? 0.75f + 0.25f * Mth.sin(t * 2.3f)
                : 0.25f + 0.75f * (float) Math.pow(Math.max(0f, Mth.sin(t * (float) (Math.PI * 2) * 2f)), 4);
        int ancho = magnetar ? 6 : 3;
        // El haz sube desde y=54 hasta el borde del astro.
        int y0 = 54, y1 = CY - radio;
        g.fill(CX - ancho * 2, y0, CX + ancho * 2 + 2, y1, DibujoGui.alfa(tinte, (int) (60 * latido)));
        g.fill(CX - ancho, y0, CX + ancho + 2, y1, DibujoGui.alfa(DibujoGui.mezcla(tinte, 0xFFFFFFFF, 0.5f), (int) (150 * latido)));
        g.fill(CX, y0, CX + 2, y1, DibujoGui.alfa(0xFFFFFFFF, (int) (230 * latido)));
    }

    private void espiral(GuiGraphics g, float t, float actividad) {
        boolean come = produce();
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 90; i++) {
                // Adding i times the golden-ratio fraction spreads the 90 particles evenly along
                // the fall cycle.
                float fase = (faseCaida + i * 0.6180339f) % 1f;
                // The radius shrinks from 160K (about 112) at fase 0 to 16K (about 11) at fase 1.
                // The golden angle spreads the particles around the centre, and fase and t add
                // swirl.
                float r = (144 * (1 - fase) + 16) * K, ang = i * 2.39996f + fase * 9f + t * 0.3f;
                // Scaling y by 0.32 flattens the swirl into a tilted disc.
                int x = Math.round(CX + Mth.cos(ang) * r), y = Math.round(CY + Mth.sin(ang) * r * 0.32f);
                // The colour goes from orange to white quadratically as a particle nears the
                // centre, and its alpha rises with it. When idle, the alpha gain is cut to 30%.
                int color = DibujoGui.mezcla(0xFFFF7A2A, 0xFFFFFFFF, fase * fase);
                DibujoGui.rect(g, x, y, x + 2, y + 2, DibujoGui.alfa(color, (int) (60 + 160 * fase * (come ? 1f : 0.3f))));
            }
        });
        if (come) {
            // Six sparks spaced a sixth of a cycle apart, only while producing. Each follows a
            // curve from (52, 198) at f = 0 to (118, 156) at f = 1, fading to half alpha.
            for (int i = 0; i < 6; i++) {
                float f = (t * 0.8f + i / 6f) % 1f;
                int x = Math.round(52 + f * 66), y = Math.round(198 - 42 * f * f);
                DibujoGui.brillo(g, x, y, 2, DibujoGui.alfa(0xFFFFB35C, (int) (220 * (1 - f * 0.5f))));
            }
        }
    }

    private void ranuras(GuiGraphics g, Font font) {
        FamiliaAstro familia = menu.familia();
        // The family picks the cell column. The frame is drawn at xc * 2 − 2 and its label is
        // centred at xc * 2 + 16.
        int xc = GeneradorMenu.xCelda(familia);
        DibujoGui.lote(g, () -> {
            EstacionProduccionOs.slot36(g, xc * 2 - 2, 64, colorAstro(0xFFF5A642));
            // The four extra material slots, and their labels below, appear only for families that
            // need matter.
            if (familia.necesitaMateria()) {
                EstacionProduccionOs.slot36(g, 408, 64, 0);
                EstacionProduccionOs.slot36(g, 458, 64, 0);
                EstacionProduccionOs.slot36(g, 24, 224, 0);
                EstacionProduccionOs.slot36(g, 24, 60, 0);
            }
        });
        DibujoGui.vaciar(g);
        // Etiquetas de las ranuras.
        float escala = 0.85f;
        int y = 54; // pegada al marco de cada slot
        TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.generador.celda").getString(),
                xc * 2 + 16, y, 48f, 0xFF8A919B, escala);
        if (familia.necesitaMateria()) {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.generador.materia").getString(), 426f, y, 48f, 0xFF8A919B, escala);
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.generador.gravitones").getString(), 476f, y, 48f, 0xFF8A919B, escala);
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.generador.exotica").getString(), 26f, 216f, 36f, 0xFF8A919B, 0.8f);
            TextoFino.ajustado(g, font, Component.translatable("gui.celestech.generador.corona").getString(), 26f, 52f, 36f, 0xFF8A919B, 0.8f);
        }
    }

    private void ficha(GuiGraphics g, Font font, float t, int mxf, int myf) {
        TipoAstro astro = menu.astro();
        EstadoGenerador estado = menu.estado();
        boolean evento = menu.evento();

        if (astro != null) {
            TextoFino.centradoAjustado(g, font, astro.nombre().getString(), 426f, 106f, 274f,
                    DibujoGui.mezcla(0xFF000000 | astro.color(), 0xFFFFFFFF, 0.35f), 1.15f);
            DibujoGui.lote(g, () -> {
                // Five tier bars. The first tier() of them light up in COLOR_TIER for that tier,
                // clamped to 0 to 5, and the rest stay dark. Tier 3 lights three bars.
                for (int i = 0; i < 5; i++) {
                    int x = 398 + i * 12;
                    DibujoGui.rect(g, x, 120, x + 8, 124,
                            i < astro.tier() ? DibujoGui.COLOR_TIER[Mth.clamp(astro.tier(), 0, 5)] : 0xFF2A2E35);
                }
            });
        } else {
            TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.generador.sin_astro").getString(), 426f, 110f, 274f, 0xFF8A919B, 1.0f);
        }

        // Placa de estado: accionable (ver alClic).
        int color = colorEstado(estado, evento);
        // Whether the plate is drawn as switched off comes from the packed OS state.
        boolean apagada = EstacionProduccionOs.apagada(menu.estadoOsPack());
        // The default case covers SIN_MATERIA, TIER_INSUFICIENTE and ASTRO_EQUIVOCADO, which all
        // show the warning icon.
        var icono = switch (estado) {
            case FUNCIONANDO -> evento ? PlacaEstadoOs.Icono.PUNTO_GRANDE : PlacaEstadoOs.Icono.PUNTO;
            case LLENO -> PlacaEstadoOs.Icono.LLENO;
            case SIN_ASTRO -> PlacaEstadoOs.Icono.VACIO;
            case PARADO -> PlacaEstadoOs.Icono.PAUSA;
            default -> PlacaEstadoOs.Icono.AVISO;
        };
        // The return value reports whether the mouse is over the plate. It is kept so the plate's
        // label can be drawn last, above the graph.
        boolean encima = PlacaEstadoOs.dibujar(g, font, 282, 130, 570, 152,
                textoEstado(estado, evento, astro).getString(), color, icono, apagada, estado.produce(), mxf, myf);
        // La pista vive debajo de la placa, en el color del estado; sin pista, el rótulo de producción.
        String pista = switch (estado) {
            case LLENO -> "gui.celestech.generador.pista.espacio";
            case SIN_ASTRO -> "gui.celestech.generador.pista.celda";
            case PARADO -> "gui.celestech.generador.pista.parado";
            case SIN_MATERIA -> "gui.celestech.generador.pista.materia";
            case TIER_INSUFICIENTE -> "gui.celestech.generador.pista.tier";
            case ASTRO_EQUIVOCADO -> "gui.celestech.generador.pista.familia";
            default -> null;
        };
        if (pista != null) PlacaEstadoOs.pista(g, font, Component.translatable(pista).getString(), 426f, 158, 280, color, 2);
        else TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.generador.produccion").getString(),
                426f, 166f, 274f, 0xFF8A919B, 0.9f);

        // Lectura suavizada de FE/t.
        float feVisto = reloj.suave("feVisto", produce() ? menu.produccion() : 0f, 5f);
        TextoFino.centradoAjustado(g, font, formatoFE(Math.round(feVisto)) + " FE/t", 426f, 182f, 274f,
                produce() ? 0xFFFFC24D : 0xFF5C6672, 1.6f);

        // Gráfica de los últimos 60 s.
        InstrumentosFinos.grafica(g, 282, 198, 570, 250, historia, colorAstro(0xFFFF9A3A), 0f);
        // Marcas de los instantes con evento sobre la gráfica.
        DibujoGui.lote(g, () -> {
            // n counts the samples held so far, and their flags are the last n entries of
            // historiaEvento. The x position maps slot i + (capacity − n) across 280 pixels over
            // capacity − 1 steps. With capacity 120 and n = 120, i = 0 gives x = 286 and i = 119
            // gives 566, so a partial history sits against the right edge.
            int n = historia.cuantos();
            for (int i = 0; i < n; i++)
                if (historiaEvento[historiaEvento.length - n + i]) {
                    int x = 286 + Math.round(280f * (i + (historia.capacidad() - n)) / (historia.capacidad() - 1));
                    DibujoGui.rect(g, x, 202, x + 3, 210, 0xFFFFE6B0);
                }
        });
        TextoFino.dibujar(g, font, "60 s", 282, 254, 0xFF8A919B, 0.85f);
        // Drawn last so it covers the graph and the event marks.
        if (encima) PlacaEstadoOs.rotulo(g, font, apagada, mxf, myf);
    }

    @Override
    public boolean alClic(double mxf, double myf, int boton) {
        // Returns the plate's handling of the click, and uses the machine position so the plate
        // can act on this block.
        return PlacaEstadoOs.clic(menu.posicionMaquina(), menu.estadoOsPack(), 570, 130, 152, mxf, myf, boton);
    }
}
