package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Celda de energía de la GUI: dibuja el depósito, su relleno según el nivel de
 * carga, unos chevrones que indican hacia dónde fluye la energía y un piloto de
 * estado en el borne.
 */
public final class CeldaEnergia {

    /** Banderas de estado del flujo de energía. */
    public enum Estado {
        /** El nivel sube. */
        SUBIENDO,
        /** El nivel baja. */
        BAJANDO,
        /** Nivel constante. */
        ESTABLE,
        /** Sin energía. */
        VACIA,
        /** Casi vacía mientras genera: la energía sale a la red. */
        ENVIANDO
    }

    public static final int ANCHO = 44;
    public static final int ALTO = 96;

    private static final ResourceLocation TEXTURA =
            CelesTech.id("textures/gui/celda_energia.png");

    /**
     * A value of -1 marks "no reading yet". The first call seeds it at line 77 without computing a
     * delta, because a delta against nothing would invent a trend.
     */
    private float ultimoNivel = -1f;
    private long ultimoCambioMs = 0L;
    private Estado tendencia = Estado.ESTABLE;
    private long ultimoTendenciaMs = 0L;

    /**
     * Actualiza y devuelve el estado a partir del nivel 0‑1. {@code consumiendo}
     * indica que la máquina está tirando de la celda; si el nivel casi no cambia
     * mientras consume, se marca como BAJANDO.
     */
    public Estado actualizar(float nivel, boolean consumiendo) {
        return actualizar(nivel, consumiendo, false);
    }

    /**
     * Actualiza y devuelve el estado a partir del nivel 0‑1. {@code consumiendo}
     * indica que la máquina está tirando de la celda; {@code generando} que la
     * están llenando.
     *
     * <p>Si genera con la celda casi vacía, el estado es {@link Estado#ENVIANDO}.
     */
    public Estado actualizar(float nivel, boolean consumiendo, boolean generando) {
        // Clamped so a level outside 0‑1 can't give a negative delta base or a fill taller than
        // the chamber.
        nivel = Mth.clamp(nivel, 0f, 1f);
        // This is checked before the empty test, so a cell at or below 1 % that is generating
        // shows ENVIANDO, never VACIA. The level is still recorded, so the next normal call
        // measures its delta from here.
        if (generando && nivel <= 0.01f) {
            ultimoNivel = nivel;
            tendencia = Estado.ENVIANDO;
            return Estado.ENVIANDO;
        }
        // The empty state also records the level, so refilling from empty shows as SUBIENDO once
        // the change passes the threshold.
        if (nivel <= 0.001f) {
            ultimoNivel = nivel;
            tendencia = Estado.VACIA;
            return Estado.VACIA;
        }
        long ahora = Util.getMillis();
        if (ultimoNivel < 0f) {
            ultimoNivel = nivel;
            ultimoCambioMs = ahora;
            tendencia = tendenciaQuieta(nivel, consumiendo, generando);
            return tendencia;
        }

        float delta = nivel - ultimoNivel;
        // The threshold is 0.0008 of full scale. For a capacity of 100,000 FE, about 80 FE must
        // change. The reference level only moves when the threshold is crossed, so a slow drift
        // builds up until it registers.
        if (Math.abs(delta) > 0.0008f) {
            tendencia = delta > 0f ? Estado.SUBIENDO : Estado.BAJANDO;
            ultimoNivel = nivel;
            ultimoCambioMs = ahora;
            ultimoTendenciaMs = ahora;
        } else if (ahora - ultimoTendenciaMs > 450L) {
            tendencia = tendenciaQuieta(nivel, consumiendo, generando);
        }
        return tendencia;
    }

    /**
     * At 99.9 % or more the result is always ESTABLE, even while consuming or generating.
     */
    private static Estado tendenciaQuieta(float nivel, boolean consumiendo, boolean generando) {
        // Sin cambio apreciable: la tendencia sale de si hay consumo o generación.
        if (consumiendo && nivel < 0.999f) {
            return Estado.BAJANDO;
        }
        if (generando && nivel < 0.999f) {
            return Estado.SUBIENDO;
        }
        return Estado.ESTABLE;
    }

    /** Color de acento por estado. */
    public static int colorDe(Estado e) {
        return switch (e) {
            case SUBIENDO  -> 0xFF39E668; // verde
            case BAJANDO   -> 0xFFEF4444; // rojo
            case ESTABLE   -> 0xFFF2B63D; // ámbar
            case VACIA     -> 0xFF8C3B3B; // rojo apagado
            case ENVIANDO  -> 0xFF4FD1C5; // turquesa
        };
    }

    /** Dibuja la celda en {@code (ox, oy)}; devuelve el estado actual. */
    public Estado dibujar(GuiGraphics g, Font font, int ox, int oy, float nivel,
                          float t, boolean consumiendo, boolean mostrarPorcentaje) {
        return dibujar(g, font, ox, oy, nivel, t, consumiendo, mostrarPorcentaje, false);
    }

    /** Versión con estado de generación. */
    public Estado dibujar(GuiGraphics g, Font font, int ox, int oy, float nivel,
                          float t, boolean consumiendo, boolean mostrarPorcentaje, boolean generando) {
        nivel = Mth.clamp(nivel, 0f, 1f);
        Estado estado = actualizar(nivel, consumiendo, generando);

        // ── Fondo de la celda (mitad izquierda de la textura) ──
        g.blit(TEXTURA, ox, oy, 0f, 0f, ANCHO, ALTO, ANCHO * 2, ALTO);

        // ── Cámara interior ──
        // Coordenadas del hueco de vidrio de la celda (px).
        int wx0 = ox + 8;
        int wx1 = ox + 36;
        int wy0 = oy + 20;
        int wy1 = oy + 84;
        // The chamber is 64 px tall (y 20 to 84). A level of 0.5 fills 32 px and 0.01 rounds to 1
        // px.
        int altoLleno = Math.round((wy1 - wy0) * nivel);
        if (altoLleno > 0) {
            final int top = wy1 - altoLleno;
            final int cOscuro;
            final int cClaro;
            final int cBrillo;
            switch (estado) {
                case SUBIENDO -> {
                    cOscuro = 0xFF137A30;
                    cClaro = 0xFF2FE05B;
                    cBrillo = 0xFFA4FFBC;
                }
                case BAJANDO -> {
                    // Below 18 % the red fill pulses, with alpha between 0.30 and 1.0 (0.65 ±
                    // 0.35).
                    float alerta = nivel < 0.18f ? 0.65f + 0.35f * Mth.sin(t * 9f) : 1f;
                    cOscuro = DibujoGui.alfa(0xFF7D1818, Math.round(255f * alerta));
                    cClaro = DibujoGui.alfa(0xFFE53935, Math.round(255f * alerta));
                    cBrillo = 0xFFFF9E9E;
                }
                default -> {
                    cOscuro = 0xFF8C5A0D;
                    cClaro = 0xFFE5A429;
                    cBrillo = 0xFFFFE48F;
                }
            }
            DibujoGui.lote(g, () -> {
                for (int py = top; py < wy1; py++) {
                    // f goes from 0 at the surface toward 1 at the bottom. The max(1, …) guards
                    // the division, and the mix is capped at 75 % of the dark tone.
                    float f = (float) (py - top) / Math.max(1, wy1 - top);
                    // gradiente vertical: arriba más claro, abajo más profundo
                    int base = DibujoGui.mezcla(cClaro, cOscuro, f * 0.75f);
                    DibujoGui.rect(g, wx0, py, wx1, py + 1, base);
                }
                // Núcleo + brillo superficial (muy suave).
                DibujoGui.rect(g, wx0 + 8, top, wx1 - 8, wy1,
                        DibujoGui.alfa(cBrillo, 45));
                DibujoGui.rect(g, wx0, top, wx1, Math.min(wy1, top + 2), cBrillo);
                if (estado == Estado.SUBIENDO || estado == Estado.BAJANDO) {
                    // Chevrones que suben o bajan según la tendencia.
                    boolean sube = estado == Estado.SUBIENDO;
                    float en = 16f; // separación entre filas de chevrones
                    float vel = sube ? -28f : 28f;
                    // Java's % keeps the sign of the dividend, so a rising phase is negative. Line
                    // 180 wraps it back into [0, 16).
                    float fase = (t * vel) % en;
                    if (fase < 0) fase += en;
                    // Rows start one spacing above the chamber and run one past it, so chevrons
                    // slide in and out instead of popping. Line 186 clips them below the 2 px
                    // surface highlight.
                    int base = wy0 - 16 + Math.round(fase);
                    for (int y = base; y < wy1 + 16; y += (int) en) {
                        for (int xOff = -6; xOff <= 6; xOff += 2) {
                            int px = ox + 21 + xOff;
                            // Rising moves the outer dots down, so the V points up. Falling
                            // mirrors it.
                            int py = y + (sube ? Math.abs(xOff) / 2 : -Math.abs(xOff) / 2);
                            if (py < top + 2 || py + 2 > wy1) continue;
                            DibujoGui.rect(g, px, py, px + 2, py + 2,
                                    DibujoGui.alfa(cBrillo, 175));
                        }
                    }
                } else {
                    // Banda de brillo que recorre el relleno.
                    float z = 8f;
                    // The spark climbs from 4 px above the bottom at 8 px per unit of t. It wraps
                    // at the filled height, with a minimum of 8 so the modulus never uses a tiny
                    // fill.
                    int chispa = wy1 - 4 - Math.round((t * z) % Math.max(8, altoLleno));
                    if (chispa >= top + 2 && chispa + 2 <= wy1)
                        DibujoGui.rect(g, wx0 + 2, chispa, wx1 - 2, chispa + 2,
                                DibujoGui.alfa(cBrillo, 75));
                }
            });
        } else if (estado == Estado.ENVIANDO) {
            // Celda casi vacía mientras genera: chevrones que suben.
            float en = 16f;
            // Rows are offset by en - fase, so as fase grows they move upward.
            float fase = (t * 28f) % en;
            DibujoGui.lote(g, () -> {
                int cEnv = 0xFF7FF5E9;
                for (int y = wy0 - 16 + Math.round(en - fase); y < wy1 + 16; y += (int) en) {
                    for (int xOff = -6; xOff <= 6; xOff += 2) {
                        int py = y + Math.abs(xOff) / 2;
                        // With no fill the clip is the whole chamber, not the surface.
                        if (py < wy0 || py + 2 > wy1) continue;
                        DibujoGui.rect(g, ox + 21 + xOff, py, ox + 23 + xOff, py + 2,
                                DibujoGui.alfa(cEnv, 150));
                    }
                }
            });
        } else {
            // Celda vacía: sólo una franja roja que late en el fondo de la cámara.
            int a = Math.round(70f + 60f * Mth.sin(t * 5f));
            DibujoGui.rect(g, wx0 + 2, wy1 - 3, wx1 - 2, wy1, DibujoGui.alfa(0xFFE53935, a));
        }

        // ── Frente de la celda (mitad derecha de la textura) por encima del relleno ──
        g.blit(TEXTURA, ox, oy, ANCHO, 0f, ANCHO, ALTO, ANCHO * 2, ALTO);

        // ── Piloto del borne ──
        int colBorne = switch (estado) {
            case SUBIENDO -> {
                float p = 0.5f + 0.5f * Mth.sin(t * 6f);
                yield DibujoGui.alfa(0xFF5CFF85, Math.round(140f + 100f * p));
            }
            case BAJANDO -> {
                float p = 0.5f + 0.5f * Mth.sin(t * 8f);
                yield DibujoGui.alfa(0xFFFF5A5A, Math.round(130f + 110f * p));
            }
            case ESTABLE -> DibujoGui.alfa(0xFFFFD86B, 110);
            case VACIA -> {
                float p = 0.5f + 0.5f * Mth.sin(t * 5f);
                yield DibujoGui.alfa(0xFFE53935, Math.round(100f + 100f * p));
            }
            case ENVIANDO -> {
                float p = 0.5f + 0.5f * Mth.sin(t * 6f);
                yield DibujoGui.alfa(0xFF7FF5E9, Math.round(140f + 100f * p));
            }
        };
        DibujoGui.rect(g, ox + 16, oy + 4, ox + 28, oy + 6, colBorne);


        // ── Etiqueta de carga bajo la celda ──
        if (mostrarPorcentaje) {
            // The percentage is rounded, so 0.996 shows as 100 % and 0.004 as 0 %.
            String pct = Math.round(nivel * 100f) + "%";
            TextoFino.centrado(g, font, pct, ox + ANCHO / 2, oy + ALTO + 2, colorDe(estado), 1.15f);
        }
        return estado;
    }

    /** Formatea FE con sufijos compactos para no desbordar nada. */
    public static String compacto(long fe) {
        // For example, 1,500,000 gives "1.5M" and 12,345 gives "12.3k". Values below 10,000 stay
        // exact through Numeros.miles. Locale.ROOT keeps the dot as the decimal mark.
        if (fe >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", fe / 1_000_000.0);
        if (fe >= 10_000)    return String.format(Locale.ROOT, "%.1fk", fe / 1_000.0);
        return Numeros.miles(fe);
    }

    /**
     * Tooltip con datos exactos usando {@link ChasisFino#nota}, si el cursor
     * está sobre la celda o su etiqueta.
     * @param mxf coordenada X del cursor en el espacio fino
     * @param myf coordenada Y del cursor en el espacio fino
     * @param squareX posición X de la celda
     * @param squareY posición Y de la celda
     */
    public void tooltip(GuiGraphics g, Font font, int mxf, int myf,
                        int squareX, int squareY, float nivel, long capacidadFe,
                        int fePorTick, Estado estado, int anchoPantalla, int altoPantalla) {
        // The hit area extends 14 px below the cell to cover the percentage label.
        if (mxf < squareX || mxf >= squareX + ANCHO
                || myf < squareY || myf >= squareY + ALTO + 14) return;
        // The FE amount is rebuilt from the fraction, so it is rounded, not the exact stored
        // value.
        long actual = Math.round(Mth.clamp(nivel, 0f, 1f) * capacidadFe);
        String estadoTxt = switch (estado) {
            case SUBIENDO -> Component.translatable("gui.celestech.energia.subiendo").getString();
            case BAJANDO  -> Component.translatable("gui.celestech.energia.bajando").getString();
            case ESTABLE  -> Component.translatable("gui.celestech.energia.estable").getString();
            case VACIA    -> Component.translatable("gui.celestech.energia.vacia").getString();
            case ENVIANDO -> Component.translatable("gui.celestech.energia.enviando").getString();
        };
        List<String> lineas = List.of(
                Component.translatable("gui.celestech.fluidos.energia").getString() + " (" + estadoTxt + ")",
                Numeros.miles(actual) + " / " + Numeros.miles(capacidadFe) + " FE ("
                        + Math.round(nivel * 100f) + "%)",
                estado == Estado.ENVIANDO
                        ? Component.translatable("gui.celestech.energia.a_la_red", Numeros.miles(fePorTick)).getString()
                        : (fePorTick > 0 ? Numeros.miles(fePorTick) + " FE/t" : "0 FE/t"));
        List<Integer> colores = List.of(colorDe(estado), 0xFFC8CDD3, 0xFF8A919B);
        ChasisFino.nota(g, font, mxf, myf, lineas, colores, anchoPantalla, altoPantalla);
    }
}
