/*
 * Draws an animated production screen for a thermoelectric generator in the in-game OS, reading
 * state, output, energy, fuel source, charge and gas levels from the menu on every frame. dibujar
 * first turns wall-clock time into a clamped frame delta and eases heat and fan speed toward
 * targets. It then samples the telemetry array at a fixed interval and draws three cards of shapes
 * inside one DibujoGui.lote batch. The segmented bar, text and tooltips are drawn after that
 * batch. colorEstado and claveEstado give the status LED and both status lines one shared colour
 * and message, and clicks go to the breaker handler.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.termoelectrico.GeneradorTermoMenu;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class AppTermoelectricoProd implements AppOs {

    private static final int ACENTO = 0xFFFF9A3A;
    private static final int FUEGO = 0xFFFF8A2A;
    private static final int FUEGO_GAS = 0xFF7AD8FF;
    private static final int FRIO = 0xFF5CA8E6;

    private final GeneradorTermoMenu menu;
    /**
     * Fetched by the generator's block position instead of allocated here; dibujar shifts and
     * writes it in place, so the writes land in whatever array that lookup returns.
     */
    private final float[] grafica;
    /**
     * A negative value means no sample yet, which forces a sample on the first frame.
     */
    private float ultimoMuestreo = -1F;

    /**
     * Eased heat level; it starts at 0 and moves only toward targets of 0, 0.35 or 1 with a factor
     * of at most 1, so it stays within 0..1.
     */
    private float calorSuave;
    /**
     * Eased fan speed; its targets reach 1.25 on gas and follow the heat level when idle.
     */
    private float velVentilador;
    /**
     * Accumulated fan rotation in radians, added to each pixel's angle in dibujarVentilador; it is
     * never wrapped.
     */
    private float giro;
    /**
     * Zero means no previous frame, which gives a first-frame delta of 0.
     */
    private long ultimoNs;

    public AppTermoelectricoProd(GeneradorTermoMenu menu) {
        this.menu = menu;
        this.grafica = EstacionProduccionOs.graficaDe(menu.generador.getBlockPos());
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
        return ACENTO;
    }

    @Override
    public boolean usaRanurasProduccion() {
        return true;
    }

    /**
     * A full generator wins over any state and shows green. Running or starting shows the accent
     * colour and shutting down shows pale yellow. Any other state shows green when active and grey
     * otherwise; dibujar passes arde as activa.
     */
    public static int colorEstado(EstadoProcesado est, boolean activa, boolean llena) {
        if (llena) {
            return 0xFF58D68D;
        }
        return switch (est) {
            case FUNCIONANDO, ARRANQUE -> ACENTO;
            case APAGADO -> 0xFFFFD27A;
            default -> activa ? 0xFF58D68D : 0xFF7D8A99;
        };
    }

    /**
     * Same precedence as colorEstado. For states without their own case, any positive output still
     * reads as generating and zero output reads as waiting.
     */
    public static String claveEstado(EstadoProcesado est, int produccion, boolean llena) {
        if (llena) {
            return "gui.celestech.termo.estado.llena";
        }
        return switch (est) {
            case FUNCIONANDO -> "gui.celestech.termo.estado.generando";
            case ARRANQUE -> "gui.celestech.termo.estado.arrancando";
            case APAGADO -> "gui.celestech.termo.estado.apagando";
            default -> produccion > 0
                    ? "gui.celestech.termo.estado.generando"
                    : "gui.celestech.termo.estado.espera";
        };
    }

    @Override
    public boolean alClic(double mx, double my, int boton) {
        // Hit-testing and the breaker toggle happen in EstacionProduccionOs, using the packed OS
        // state from the menu.
        return EstacionProduccionOs.clicDisyuntor(menu.generador.getBlockPos(), menu.estadoOsPack(), mx, my, boton);
    }

    @Override
    public void dibujar(GuiGraphics g, Font font, int mx, int my, float t, float pt, boolean enMonitor) {
        long ahora = System.nanoTime();
        // Delta in seconds, capped at 0.1 so that a stall does not make the easing jump; a 16 ms
        // frame gives 0.016.
        float dt = ultimoNs == 0L ? 0F : Math.min(0.1F, (ahora - ultimoNs) / 1_000_000_000F);
        ultimoNs = ahora;

        EstadoProcesado est = menu.estado();
        int prod = menu.produccion();
        // Counted as full only when stored energy is at least 0.999 and nothing is being produced.
        boolean llena = menu.energia() >= 0.999F && prod == 0;
        boolean arde = prod > 0 || est == EstadoProcesado.FUNCIONANDO || est == EstadoProcesado.ARRANQUE;
        // Source value 2 is drawn as gas: a blue flame, a faster fan, a taller wave and a higher
        // temperature readout.
        boolean gas = menu.fuente() == 2;
        float carga = menu.carga();

        float objCalor = arde ? 1F : est == EstadoProcesado.APAGADO ? 0.35F : 0F;
        // Exponential ease: at dt 0.016 the factor is 0.0384, so heat rises from 0 to about 0.038
        // on the first burning frame. The shutdown target of 0.35 keeps the embers glowing.
        calorSuave += (objCalor - calorSuave) * Math.min(1F, dt * 2.4F);
        // When nothing burns, the fan target is 0.6 times the heat, so the fan coasts down as the
        // heat fades.
        float objVel = arde ? (gas ? 1.25F : 1F) : calorSuave * 0.6F;
        velVentilador += (objVel - velVentilador) * Math.min(1F, dt * 2.0F);
        // At speed 1 the fan turns 6 radians per second.
        giro += velVentilador * 6.0F * dt;

        int colEstado = colorEstado(est, arde, llena);
        // Samples on the first frame, once 0.22 time units have passed, or when t goes backwards
        // after a reset of the time source.
        if (ultimoMuestreo < 0F || t - ultimoMuestreo >= 0.22F || t < ultimoMuestreo) {
            ultimoMuestreo = t;
            // Drops the oldest sample by shifting left; the newest goes at the end.
            System.arraycopy(grafica, 1, grafica, 0, grafica.length - 1);
            // Output is scaled by 80 and clamped to 0.45..1, so 40 FE/t plots 0.5 and 200 plots 1.
            // An idle generator plots a flat 0.08.
            grafica[grafica.length - 1] = arde ? Mth.clamp(prod / 80F, 0.45F, 1F) : 0.08F;
        }

        // Tank 0's capacity is floored at 1 so that the divisions below cannot divide by zero.
        // Both gases are measured against that one capacity.
        int capGas = Math.max(1, menu.generador.fluidos().getTankCapacity(0));
        float fracH = Mth.clamp(menu.hidrogeno() / (float) capGas, 0F, 1F);
        float fracO = Mth.clamp(menu.oxigeno() / (float) capGas, 0F, 1F);

        // All flat shapes are drawn in one batch; the text is drawn after it so it sits on top.
        DibujoGui.lote(g, () -> {
            // ── Tarjeta izquierda: combustible ──
            EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO);
            DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);

            // A non-empty fuel slot 0 gives the first slot an accent border; the second slot
            // always keeps the plain border.
            boolean conComb = !menu.generador.inventario().getStackInSlot(0).isEmpty();
            dibujarRanura(g, 38, 80, conComb ? ACENTO : 0xFF2B3440);
            dibujarRanura(g, 78, 80, 0xFF2B3440);

            dibujarMiniTanque(g, 36, 126, 72, 156, fracH, 0xFF5CE0FF);
            dibujarMiniTanque(g, 78, 126, 114, 156, fracO, 0xFF6FA8FF);
            // Equaliser intensity uses the same output-over-80 scale, with a floor of 0.2.
            EstacionProduccionOs.dibujarEcualizadorYDisyuntor(g, false, arde, Mth.clamp(prod / 80F, 0.2F, 1F), t,
                    EstacionProduccionOs.apagada(menu.estadoOsPack()),
                    !enMonitor && EstacionProduccionOs.enDisyuntor(mx, my));

            // ── Tarjeta central: cámara del generador ──
            EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO);

            DibujoGui.rect(g, 148, 74, 400, 220, 0xFF0B0E13);
            DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A);
            DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13);

            // Cámara de combustión con llama.
            int camX = 156;
            int camY = 86;
            int camW = 76;
            int camH = 122;
            DibujoGui.rect(g, camX, camY, camX + camW, camY + camH, 0xFF101319);
            DibujoGui.rect(g, camX, camY, camX + camW, camY + 4, 0xFF2B333E);
            DibujoGui.rect(g, camX, camY + camH - 4, camX + camW, camY + camH, 0xFF2B333E);
            DibujoGui.rect(g, 160, 192, 228, 202, 0xFF262B33);
            // Six grate bars, 7 px wide and 11 px apart, spanning x 164..226. They glow in the
            // fuel colour once heat exceeds 0.1.
            for (int r = 0; r < 6; r++) {
                int rx0 = 164 + r * 11;
                DibujoGui.rect(g, rx0, 194, rx0 + 7, 200,
                        calorSuave > 0.1F ? DibujoGui.mezcla(0xFF382012, gas ? FUEGO_GAS : FUEGO, calorSuave) : 0xFF181C22);
            }

            // Flames, smoke and sparks appear only above heat 0.05, so they vanish shortly after
            // cooling begins.
            if (calorSuave > 0.05F) {
                int colExt = gas ? 0xFF38A8E8 : 0xFFE86A1E;
                int colMed = gas ? FUEGO_GAS : FUEGO;
                int colInt = gas ? 0xFFE6FAFF : 0xFFFFE48C;
                int baseLlama = 192;
                // Full heat gives a 72 px flame; osc swings ±4 px at 9 radians per unit of t.
                int altura = Math.round(72 * calorSuave);
                int osc = Math.round(Mth.sin(t * 9F) * 4F);

                // The side flames add osc while the centre subtracts it, so they sway against each
                // other. The Math.max floors of 12 and 16 px keep small flames visible.
                dibujarLlamaBloque(g, 174, baseLlama, 16, Math.max(12, altura - 12 + osc), colExt, colMed, colInt);
                dibujarLlamaBloque(g, 194, baseLlama, 20, Math.max(16, altura - osc), colExt, colMed, colInt);
                dibujarLlamaBloque(g, 214, baseLlama, 16, Math.max(12, altura - 14 + osc / 2), colExt, colMed, colInt);

                for (int i = 0; i < 5; i++) {
                    // Each of the five puffs loops f through 0..1 at speed 0.45 or 0.57 with its
                    // own phase. It rises 58 px from y 152 and fades as f grows.
                    float f = Mth.positiveModulo(t * (0.45F + (i % 2) * 0.12F) + i * 0.21F, 1F);
                    int hx = 170 + i * 12 + Math.round(Mth.sin(t * 2.5F + i * 1.7F) * 3F);
                    int hy = 152 - Math.round(f * 58F);
                    int szHumo = f < 0.65F ? 4 : 2;
                    int colHumo = f < 0.5F ? 0xFF3A3E46 : 0xFF262A30;
                    DibujoGui.rect(g, hx, hy, hx + szHumo, hy + szHumo, DibujoGui.alfa(colHumo, Math.round(180 * calorSuave * (1F - f))));
                }

                for (int i = 0; i < 6; i++) {
                    // Sparks loop faster and climb 76 px. They start in the inner colour and turn
                    // to the medium colour after f passes 0.35.
                    float f = Mth.positiveModulo(t * (0.95F + (i % 3) * 0.18F) + i * 0.17F, 1F);
                    int cx = 168 + i * 10 + Math.round(Mth.sin(t * 5F + i * 2.1F) * 3F);
                    int cy = 182 - Math.round(f * 76F);
                    int sz = f < 0.55F ? 3 : 2;
                    int colCh = f < 0.35F ? colInt : colMed;
                    DibujoGui.rect(g, cx, cy, cx + sz, cy + sz, DibujoGui.alfa(colCh, Math.round(230 * calorSuave * (1F - f * 0.8F))));
                }
            }

            // ── Tubos: caliente -> gradiente -> frío ──
            int colCaliente = DibujoGui.mezcla(0xFF3B4350, gas ? 0xFF7BE0FF : 0xFFFF6E24, calorSuave);
            int colMedio = DibujoGui.mezcla(0xFF3B4350, gas ? 0xFF9CD8F0 : 0xFFFFD088, calorSuave * 0.85F);
            int colFria = DibujoGui.mezcla(0xFF3B4350, FRIO, 0.35F + calorSuave * 0.65F);

            DibujoGui.rect(g, 234, 88, 244, 206, colCaliente);
            DibujoGui.rect(g, 284, 88, 294, 206, colFria);
            DibujoGui.rect(g, 244, 88, 284, 92, arde ? 0xFFFFD84D : 0xFF3A424E);
            DibujoGui.rect(g, 244, 202, 284, 206, arde ? 0xFFFFD84D : 0xFF3A424E);

            int anchoBarra = 36;
            for (int k = 0; k < 5; k++) {
                int py = 96 + k * 21;
                for (int dx = 0; dx < anchoBarra; dx++) {
                    // s runs 0..1 across the 36 columns. The first half blends hot to medium and
                    // the second half medium to cold; at dx 9, s ≈ 0.257 gives a hot-to-medium
                    // blend of about 0.51.
                    float s = dx / (float) (anchoBarra - 1);
                    int c = s < 0.5F
                            ? DibujoGui.mezcla(colCaliente, colMedio, s * 2F)
                            : DibujoGui.mezcla(colMedio, colFria, (s - 0.5F) * 2F);
                    int x = 246 + dx;
                    DibujoGui.rect(g, x, py, x + 1, py + 15, c);
                    // Each 1 px column gets a 2 px lighter cap that reads as a top highlight.
                    DibujoGui.rect(g, x, py, x + 1, py + 2, DibujoGui.mezcla(c, 0xFFFFFFFF, 0.25F));
                }
            }

            // Tubos radiador.
            DibujoGui.rect(g, 294, 86, 392, 208, 0xFF10151E);
            for (int a = 0; a < 6; a++) {
                int ay = 94 + a * 19;
                DibujoGui.rect(g, 294, ay, 322, ay + 8, 0xFF475364);
                DibujoGui.rect(g, 294, ay, 322, ay + 2, 0xFF7A8B9E);
                if (calorSuave > 0.1F) {
                    DibujoGui.rect(g, 294, ay + 6, 322, ay + 8,
                            DibujoGui.mezcla(0xFF28303B, FRIO, calorSuave * 0.6F));
                    // Each radiator droplet slides 78 px right and fades out, with the rows
                    // staggered by a 0.16 phase.
                    float f = Mth.positiveModulo(t * 1.8F + a * 0.16F, 1F);
                    int ax = 304 + Math.round(f * 78F);
                    DibujoGui.rect(g, ax, ay + 2, ax + 6, ay + 4, DibujoGui.alfa(FRIO, Math.round(140 * calorSuave * (1F - f))));
                }
            }

            // The fan is centred at (356, 147) with a radius of 32 and rotates by the accumulated
            // giro.
            dibujarVentilador(g, 356, 147, 32, giro, arde);
            DibujoGui.rect(g, 400, 94, 428, 102, 0xFF222933);
            if (arde) {
                // While burning, a green pulse sweeps 20 px along the output connector, clipped at
                // x 428.
                int pulsoX = 402 + Math.round(Mth.positiveModulo(t * 2.2F, 1F) * 20F);
                DibujoGui.rect(g, 400, 96, 428, 100, 0xFF2E5E48);
                DibujoGui.rect(g, pulsoX, 96, Math.min(428, pulsoX + 8), 100, 0xFF58D68D);
            }

            // ── Tarjeta derecha: salida de energía + telemetría ──
            EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, 0xFF58D68D);
            DibujoGui.rect(g, 428, 74, 568, 110, 0xFF0A0E14);
            DibujoGui.rect(g, 428, 74, 568, 75, 0xFF263442);
            DibujoGui.rect(g, 430, 92, 566, 93, 0xFF16202A);
            int pasos = 32;
            int prevY = 92;
            // The wave has 33 points 4 px apart. Each point draws a vertical span from the
            // previous y to the current y plus 2, so steep slopes stay connected; it starts from
            // the baseline at y 92.
            for (int i = 0; i <= pasos; i++) {
                int wx = 430 + i * 4;
                float amp = arde ? (gas ? 12F : 9F) : 0F;
                int wy = 92 - Math.round(Mth.sin(i * 0.65F - t * (gas ? 14F : 10F)) * amp);
                int colOnda = arde ? (gas ? FUEGO_GAS : 0xFF58D68D) : 0xFF2B3A42;
                int yMin = Math.min(prevY, wy);
                int yMax = Math.max(prevY, wy) + 2;
                DibujoGui.rect(g, wx, yMin, wx + 4, yMax, colOnda);
                prevY = wy;
            }

            EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, FRIO);
            EstacionProduccionOs.dibujarGraficaTelemetria(g, grafica);
        });

        // The charge bar is drawn outside the batch, after the cards.
        InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, carga,
                gas ? FUEGO_GAS : ACENTO,
                DibujoGui.mezcla(gas ? FUEGO_GAS : ACENTO, 0xFFFFFFFF, 0.45F));

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(), 32F, 52F, 88F, ACENTO, 1.05F);
        TextoFino.centradoAjustado(g, font, "H\u2082", 54F, 158F, 34F, 0xFF5CE0FF, 0.85F);
        TextoFino.centradoAjustado(g, font, "O\u2082", 96F, 158F, 34F, 0xFF6FA8FF, 0.85F);
        TextoFino.centradoAjustado(g, font, (prod > 0 ? "+" + prod : "0") + " FE/t",
                76F, 223F, 76F, prod > 0 ? 0xFF58D68D : 0xFF8F9DAE, 1.0F);
        TextoFino.centradoAjustado(g, font, Component.translatable(claveEstado(est, prod, llena)).getString(),
                76F, 239F, 76F, colEstado, 0.85F);
        InstrumentosFinos.led(g, 147, 57, 3, colEstado, arde);

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.camara.termoelectrico").getString(),
                156F, 52F, 196F, 0xFFEBF1F7, 1.05F);
        // The readout is 28 K plus heat times 390, or 640 on gas, so full heat shows 418 K or 668
        // K.
        int deltaK = Math.round(28 + calorSuave * (gas ? 640 : 390));
        TextoFino.derechaAjustado(g, font, "\u0394T " + deltaK + "K", 404F, 52F, 56F, colEstado, 1.0F);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.generador.produccion").getString(),
                428F, 52F, 140F, 0xFF58D68D, 1.05F);
        TextoFino.ajustado(g, font, "+" + prod + " FE/t", 430F, 116F, 76F, prod > 0 ? 0xFF58D68D : 0xFF8F9DAE, 1.1F);
        // Charge is shown as a rounded percentage, so 0.374 shows 37.
        TextoFino.derechaAjustado(g, font, Component.translatable("gui.celestech.termo.quedan", Math.round(carga * 100F)).getString(),
                566F, 134F, 136F, 0xFFEBF1F7, 0.9F);

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.telemetria").getString(), 428F, 164F, 140F, FRIO, 1.05F);
        TextoFino.ajustado(g, font, Numeros.miles(menu.generadoK()) + " kFE", 428F, 184F, 140F, 0xFFEBF1F7, 1.0F);
        TextoFino.ajustado(g, font, Component.translatable(claveEstado(est, prod, llena)).getString(), 428F, 202F, 140F, colEstado, 0.9F);

        // On a monitor the mouse position is not the viewer's, so hover tooltips and the breaker
        // label are skipped.
        if (!enMonitor) {
            // These hit boxes match the two mini tanks' rectangles. The else-if means at most one
            // tooltip is shown.
            if (mx >= 36 && mx <= 72 && my >= 126 && my <= 156) {
                g.renderTooltip(font, List.of(
                        Component.translatable("fluid.celestech.hydrogen"),
                        Component.literal(Numeros.miles(menu.hidrogeno()) + " / " + Numeros.miles(capGas) + " mB")),
                        Optional.empty(), mx, my);
            } else if (mx >= 78 && mx <= 114 && my >= 126 && my <= 156) {
                g.renderTooltip(font, List.of(
                        Component.translatable("fluid.celestech.oxygen"),
                        Component.literal(Numeros.miles(menu.oxigeno()) + " / " + Numeros.miles(capGas) + " mB")),
                        Optional.empty(), mx, my);
            }
        }

        if (!enMonitor) {
            EstacionProduccionOs.rotuloDisyuntor(g, font, mx, my, menu.estadoOsPack());
        }
    }

    /**
     * A 36×36 slot made of a dark outer frame, a 1 px ring in the border colour and a dark inner
     * fill.
     */
    private static void dibujarRanura(GuiGraphics g, int sx, int sy, int borde) {
        DibujoGui.rect(g, sx, sy, sx + 36, sy + 36, 0xFF0A0D12);
        DibujoGui.rect(g, sx + 1, sy + 1, sx + 35, sy + 35, borde);
        DibujoGui.rect(g, sx + 2, sy + 2, sx + 34, sy + 34, 0xFF14181F);
    }

    /**
     * Three stacked outer layers narrow upward to full height. A medium core reaches 5/6 of the
     * height and a bright inner block reaches half. With integer division, alto 40 gives steps at
     * 20, 30 and 40.
     */
    private static void dibujarLlamaBloque(GuiGraphics g, int cx, int baseY, int ancho, int alto,
                                           int colExt, int colMed, int colInt) {
        int hw = ancho / 2;
        DibujoGui.rect(g, cx - hw, baseY - alto / 2, cx + hw, baseY, colExt);
        DibujoGui.rect(g, cx - hw + 2, baseY - alto * 3 / 4, cx + hw - 2, baseY - alto / 2, colExt);
        // The floors keep the tip and cores at least 2 or 1 px wide for narrow flames.
        DibujoGui.rect(g, cx - Math.max(2, hw - 4), baseY - alto, cx + Math.max(2, hw - 4), baseY - alto * 3 / 4, colExt);

        int hw2 = Math.max(2, hw - 3);
        DibujoGui.rect(g, cx - hw2, baseY - alto * 2 / 3, cx + hw2, baseY, colMed);
        DibujoGui.rect(g, cx - Math.max(1, hw2 - 2), baseY - alto * 5 / 6, cx + Math.max(1, hw2 - 2), baseY - alto * 2 / 3, colMed);

        int hw3 = Math.max(1, hw - 5);
        DibujoGui.rect(g, cx - hw3, baseY - alto / 2, cx + hw3, baseY, colInt);
    }

    private static void dibujarMiniTanque(GuiGraphics g, int x0, int y0, int x1, int y1, float frac, int col) {
        DibujoGui.rect(g, x0, y0, x1, y1, 0xFF0A0D12);
        DibujoGui.rect(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF18202B);
        // Fill height is the inner height minus a 2 px margin at each end, times frac. For a 30 px
        // tank that is 26 px at most, so frac 0.5 fills 13 px from y1−2 upward.
        int h = Math.round((y1 - y0 - 4) * frac);
        if (h > 0) {
            int top = y1 - 2 - h;
            DibujoGui.rect(g, x0 + 2, top, x1 - 2, y1 - 2, col);
            DibujoGui.rect(g, x0 + 2, top, x1 - 2, Math.min(y1 - 2, top + 2), DibujoGui.mezcla(col, 0xFFFFFFFF, 0.4F));
        }
    }

    /**
     * The disc is sampled on a 2 px grid. There is a hub under radius 6 and two rim bands, and
     * sin(5·angle) > 0.15 gives five blades turned by ang. Pixels where dx+dy < 0 are lighter,
     * which shades the upper-left side.
     */
    private static void dibujarVentilador(GuiGraphics g, int cx, int cy, int r, float ang, boolean arde) {
        for (int dy = -r; dy <= r; dy += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d > r) {
                    continue;
                }
                int col;
                if (d < 6F) {
                    col = dx + dy < 0 ? 0xFFEE9F56 : 0xFFA86026;
                } else if (d > r - 2.5F) {
                    col = 0xFF28303B;
                } else if (d > r - 5F) {
                    col = 0xFF47515F;
                } else {
                    double a = Math.atan2(dy, dx) + ang;
                    double p = Math.sin(a * 5D);
                    if (p > 0.15D) {
                        col = dx + dy < 0 ? 0xFF8C9BAE : 0xFF566272;
                    } else {
                        continue;
                    }
                }
                DibujoGui.rect(g, cx + dx, cy + dy, cx + dx + 2, cy + dy + 2, col);
            }
        }
        // The centre dot turns cyan while burning.
        DibujoGui.rect(g, cx - 2, cy - 2, cx + 2, cy + 2, arde ? 0xFF5CE0FF : 0xFF47515F);
    }
}
