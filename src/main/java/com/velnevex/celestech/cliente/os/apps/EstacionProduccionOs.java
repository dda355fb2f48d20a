package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EnvolverTexto;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.EscritorioOs;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.ProcesadoMenu;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Layout técnico compartido por las aplicaciones de máquina de CelesTech OS.
 *
 * <p>Cada aplicación aporta su color de acento, su escena de cámara de planta y el título;
 * el plano general —entrada, instrumentos, salida y telemetría— es común.</p>
 */
public final class EstacionProduccionOs {
    /**
     * Escena dibujada dentro de la cámara de planta. Recibe los límites de la cámara y el
     * estado de la máquina.
     */
    @FunctionalInterface
    public interface EscenaCamara {
        void dibujar(GuiGraphics g, int camX0, int camY0, int camX1, int camY1,
                     boolean funcionando, boolean activo, float progreso, float tiempo);
    }

    /** Caché cliente por tipo de ítem: color medio de los píxeles visibles y no casi negros. */
    private static final Map<Item, int[]> CACHE_COLORES = new ConcurrentHashMap<>();

    /** Historial de telemetría por máquina, conservado en cliente entre aperturas. */
    private static final Map<BlockPos, float[]> HISTORIAL_TELEMETRIA = new ConcurrentHashMap<>();

    public static float[] graficaDe(BlockPos pos) {
        // The array is shared by every station built for the same position and is shifted in
        // place, so the history survives reopening the screen. The position is made immutable so a
        // mutable key cannot change later and be lost from the map. Each history holds 10 samples.
        return HISTORIAL_TELEMETRIA.computeIfAbsent(pos.immutable(), p -> new float[10]);
    }

    /** Devuelve {color principal, color claro} calculados por tipo, nunca por instancia ni por tick. */
    public static int[] coloresDeItem(ItemStack stack, int fallbackBase, int fallbackClaro) {
        if (stack.isEmpty()) return new int[]{fallbackBase, fallbackClaro};
        // The cache key is the item type only. If the colour cannot be computed, the fallback pair
        // from the first caller is stored, and every later call for that item returns it, whatever
        // fallbacks those calls pass.
        return CACHE_COLORES.computeIfAbsent(stack.getItem(), item -> {
            try {
                TextureAtlasSprite sprite = Minecraft.getInstance().getItemRenderer()
                        .getModel(stack, null, null, 0).getParticleIcon();
                NativeImage img = sprite.contents().getOriginalImage();
                long sr = 0L, sg = 0L, sb = 0L, n = 0L;
                int w = img.getWidth(), h = img.getHeight();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Red is the low byte and blue sits in bits 16–23. For example, 0xFF2040C0
                        // gives r=0xC0, g=0x40, b=0x20.
                        int abgr = img.getPixelRGBA(x, y); // formato NativeImage: ABGR
                        int a = (abgr >>> 24) & 0xFF;
                        // Pixels with alpha below 64 are mostly transparent and are left out, so
                        // the empty areas of the sprite do not pull the average down.
                        if (a < 64) continue;
                        int r = abgr & 0xFF, gg = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                        // Pixels with r+g+b below 45 are left out so that outlines do not darken
                        // the average. An all-dark sprite ends with n=0 and falls back to the
                        // reserve colours.
                        if (r + gg + b < 45) continue;
                        sr += r; sg += gg; sb += b; n++;
                    }
                }
                if (n > 0) {
                    // Each channel is the integer mean of the pixels kept. For two pixels with red
                    // 200 and 100, red is 150. Alpha is forced to opaque.
                    int base = 0xFF000000 | ((int) (sr / n) << 16) | ((int) (sg / n) << 8) | (int) (sb / n);
                    return new int[]{base, DibujoGui.mezcla(base, 0xFFFFFFFF, 0.35f)};
                }
            } catch (Throwable ignorado) {
                // Cualquier error al leer el modelo o la imagen devuelve la paleta de reserva.
            }
            return new int[]{fallbackBase, fallbackClaro};
        });
    }

    private final ProcesadoMenu menu;
    private final String claveTituloCamara;
    private final int colorAcento;
    private final EscenaCamara escena;
    private final float[] grafica;
    /**
     * The negative value marks that nothing has been sampled yet, which forces a sample on the
     * first draw.
     */
    private float ultimoMuestreo = -1f;

    public EstacionProduccionOs(ProcesadoMenu menu, String claveTituloCamara,
                                int colorAcento, EscenaCamara escena) {
        this.menu = menu;
        this.claveTituloCamara = claveTituloCamara;
        this.colorAcento = colorAcento;
        this.escena = escena;
        this.grafica = graficaDe(menu.maquina.getBlockPos());
    }

    /** Casilla de 36 px: contorno, marco (acento o neutro) y superficie interior. */
    public static void slot36(GuiGraphics g, int x, int y, int bordeAcento) {
        DibujoGui.rect(g, x, y, x + 36, y + 36, 0xFF0A0D12);       // contorno exterior
        DibujoGui.rect(g, x + 1, y + 1, x + 35, y + 35, bordeAcento != 0 ? bordeAcento : 0xFF2B3440); // marco técnico sobrio
        DibujoGui.rect(g, x + 2, y + 2, x + 34, y + 34, 0xFF14181F); // superficie interior
    }

    /** Texto de pista envuelto, hasta tres líneas. */
    public static void pista(GuiGraphics g, Font font, String texto, int x, int y, int ancho, int color) {
        List<String> lineas = EnvolverTexto.lineas(font, texto, ancho, 0.85f);
        for (int i = 0; i < Math.min(3, lineas.size()); i++) {
            TextoFino.dibujar(g, font, lineas.get(i), x, y + i * 11, color, 0.85f);
        }
    }

    /** Panel con franja de acento, cabecera y zócalo. */
    public static void tarjeta(GuiGraphics g, int x0, int y0, int x1, int y1, int acento) {
        DibujoGui.rect(g, x0, y0, x1, y1, 0xFF181D24);
        DibujoGui.rect(g, x0, y0, x1, y0 + 2, acento);
        DibujoGui.rect(g, x0 + 1, y0 + 2, x1 - 1, y0 + 20, 0xFF252C36);
        DibujoGui.rect(g, x0, y1 - 2, x1, y1, 0xFF0E1116);
    }

    /** Zona sensible del disyuntor en coordenadas virtuales (bajo la caja de entrada). */
    private static final int DISY_X0 = 96;
    private static final int DISY_Y0 = 183;
    private static final int DISY_X1 = 113;
    private static final int DISY_Y1 = 214;

    /** ¿El punto cae sobre el botón del disyuntor? (coords virtuales). */
    public static boolean enDisyuntor(double mxf, double myf) {
        // The bounds are half-open (x in 96..112, y in 183..213), and they are the same test used
        // for hover, tooltip and click.
        return mxf >= DISY_X0 && mxf < DISY_X1 && myf >= DISY_Y0 && myf < DISY_Y1;
    }

    /** ¿La máquina está apagada por el interruptor? El bit 13 del pack del OS. */
    public static boolean apagada(int packOs) {
        // Only bit 13 of the pack is read here. The other bits are ignored.
        return (packOs & (1 << 13)) != 0;
    }

    /**
     * Si un clic izquierdo en coordenadas virtuales cae sobre el disyuntor, pide al servidor
     * alternar el interruptor.
     *
     * @return {@code true} si el clic fue consumido.
     */
    public static boolean clicDisyuntor(BlockPos pos, int packOs,
                                        double mxf, double myf, int boton) {
        if (boton != 0 || !enDisyuntor(mxf, myf)) return false;
        // Bit 1 is always set. Bit 2 is 1 only while the machine is currently on, so the request
        // asks for the opposite of the state held in packOs.
        AccionMaquinaPayload.enviar(pos, 103, 2 | ((apagada(packOs) ? 0 : 1) << 2));
        return true;
    }

    /**
     * Rótulo traducido (vía el tooltip de Minecraft) cuando el mouse está sobre el disyuntor.
     * Llamar después del pase de dibujo para que quede encima.
     */
    public static void rotuloDisyuntor(GuiGraphics g, Font font,
                                       int mxf, int myf, int packOs) {
        if (!enDisyuntor(mxf, myf)) return;
        g.renderTooltip(font, Component.translatable(apagada(packOs)
                ? "gui.celestech.os.interruptor.encender"
                : "gui.celestech.os.interruptor.apagar"), mxf, myf);
    }

    /**
     * Bloque bajo la caja de entrada: ecualizador de seis barras + disyuntor físico.
     *
     * @param cargaNorm carga relativa que escala la altura de las barras.
     */
    public static void dibujarEcualizadorYDisyuntor(GuiGraphics g, boolean sinEnergia,
                                                    boolean activa, float cargaNorm,
                                                    float tiempo, boolean apagada,
                                                    boolean hoverDisyuntor) {
        // When the switch is off, it takes priority over the fault and active states, so the bars
        // rest grey and only the off indicator lights.
        if (apagada) { sinEnergia = false; activa = false; }

        // Fondo del panel.
        DibujoGui.rect(g, 40, 180, 112, 218, 0xFF0B0E13);

        int baseY = 213;
        for (int k = 0; k < 6; k++) {
            int bx = 44 + k * 9;
            int bh;
            int colEq;
            if (sinEnergia) {
                bh = Math.sin(tiempo * 6f) > 0 ? 5 : 3;
                colEq = 0xFFFF6A5A; // pulso de falla
            } else if (activa) {
                float osc = 0.5f + 0.5f * Mth.sin((tiempo * 7.5f) + k * 1.45f);
                // The floor of 0.18 only applies when cargaNorm is negative. For example,
                // cargaNorm 1 with osc 1 gives frac 0.96, a height of round(26.88) = 27 px. With
                // osc 0 it gives 0.28, a height of 8 px.
                float frac = Mth.clamp(0.28f + 0.68f * cargaNorm * osc, 0.18f, 1f);
                bh = Math.max(4, Math.round(28 * frac));
                // Above 0.78 the bar is red, above 0.48 amber, and otherwise green.
                colEq = frac > 0.78f ? 0xFFE05252 : (frac > 0.48f ? 0xFFF5A642 : 0xFF58D68D);
            } else {
                bh = 3;
                colEq = 0xFF28303B; // reposo gris
            }
            DibujoGui.rect(g, bx, baseY - bh, bx + 6, baseY, colEq);
        }

        // Disyuntor: cuerpo, indicador de estado y marco al pasar el mouse.
        DibujoGui.rect(g, 100, 187, 109, 210, 0xFF222933);
        if (apagada) DibujoGui.rect(g, 101, 200, 108, 208, 0xFF8A3A33);
        else if (sinEnergia) DibujoGui.rect(g, 101, 189, 108, 197, 0xFFFF6A5A);
        else if (activa) DibujoGui.rect(g, 101, 189, 108, 197, 0xFF58D68D);
        else DibujoGui.rect(g, 101, 189, 108, 197, 0xFF2F6B4A);
        if (hoverDisyuntor) {
            DibujoGui.rect(g, 98, 185, 111, 186, 0xFF8F9DAE);
            DibujoGui.rect(g, 98, 211, 111, 212, 0xFF8F9DAE);
            DibujoGui.rect(g, 98, 185, 99, 212, 0xFF8F9DAE);
            DibujoGui.rect(g, 110, 185, 111, 212, 0xFF8F9DAE);
        }
    }

    /**
     * Flecha horizontal de progreso con cabeza triangular: contorno oscuro, relleno en el color
     * de acento hasta el progreso y frente brillante mientras la máquina funciona.
     */
    public static void dibujarFlechaProgreso(GuiGraphics g, int x0, int x1, int cy,
                                             float progreso, int colAcento,
                                             boolean funciona, float tiempo) {
        final int cabeza = 7;
        final int cuerpoX1 = x1 - cabeza;
        // The fill edge is measured over the full width, head included. For example, x0=102,
        // x1=142 and progress 0.5 fill up to x=122.
        final int llenoHasta = x0 + Math.round((x1 - x0) * Mth.clamp(progreso, 0f, 1f));
        final int vacio = 0xFF121720;
        final int brillo = DibujoGui.mezcla(colAcento, 0xFFFFFFFF, 0.45f);
        final int sombra = DibujoGui.mezcla(colAcento, 0xFF000000, 0.35f);

        DibujoGui.rect(g, x0, cy - 4, cuerpoX1 + 1, cy + 4, 0xFF0A0D12);
        for (int dx = 0; dx <= cabeza; dx++) {
            // The outline of the head narrows by one pixel per column, from a half-height of 7 at
            // dx=0 down to 1 at dx=6 and dx=7.
            int half = Math.max(1, 7 - dx);
            DibujoGui.rect(g, cuerpoX1 + dx, cy - half, cuerpoX1 + dx + 1, cy + half, 0xFF0A0D12);
        }

        for (int x = x0 + 1; x < x1 - 1; x++) {
            // The body has a half-height of 2, and inside the head it tapers from 5 to a minimum
            // of 1. The first and last columns are skipped so the dark outline stays visible.
            int half = x < cuerpoX1 ? 2 : Math.max(1, 5 - (x - cuerpoX1));
            boolean lleno = x < llenoHasta;
            if (!lleno) {
                DibujoGui.rect(g, x, cy - half, x + 1, cy + half, vacio);
                if (half >= 2) DibujoGui.rect(g, x, cy - half, x + 1, cy - half + 1, 0xFF1B2330);
            } else {
                // The bright leading edge covers the last two filled columns, and only while the
                // machine is running.
                boolean frente = funciona && x >= llenoHasta - 2;
                int col = frente ? brillo : colAcento;
                DibujoGui.rect(g, x, cy - half, x + 1, cy + half, col);
                if (half >= 2) {
                    DibujoGui.rect(g, x, cy - half, x + 1, cy - half + 1, brillo);
                    DibujoGui.rect(g, x, cy + half - 1, x + 1, cy + half, sombra);
                }
            }
        }
    }

    /** Gráfica técnica de los últimos muestreos: alta en trabajo, tenue en espera. */
    public static void dibujarGraficaTelemetria(GuiGraphics g, float[] grafica) {
        DibujoGui.rect(g, 428, 224, 568, 256, 0xFF12161C);
        for (int k = 0; k < grafica.length; k++) {
            int bx = 434 + k * 13;
            // Values are expected in 0..1, giving up to 24 px of height, with at least 3 px so
            // empty samples still show.
            int bh = Math.max(3, Math.round(24 * grafica[k]));
            int colG = grafica[k] > 0.45f
                    ? (k >= grafica.length - 3 ? 0xFF58D68D : 0xFF5CA8E6)
                    : 0xFF2A3442;
            DibujoGui.rect(g, bx, 251 - bh, bx + 9, 251, colG);
        }
    }

    /** Procesa el clic del disyuntor de su propio layout (mismo hit que el dibujo). */
    public boolean alClic(double mxf, double myf, int boton) {
        // This uses the same hit area as the drawn switch, with packOs read at the moment of the
        // click.
        return clicDisyuntor(menu.maquina.getBlockPos(), menu.estadoOsPack(), mxf, myf, boton);
    }

    public void dibujar(GuiGraphics g, Font font, float tiempo) {
        // Coordinates of -1 together with enMonitor=true turn off the hover frame and the tooltip.
        dibujar(g, font, tiempo, -1, -1, true);
    }

    public void dibujar(GuiGraphics g, Font font, float tiempo, int mx, int my, boolean enMonitor) {
        ProcesadoBE m = menu.maquina;
        EstadoProcesado est = m.estado();
        int pausa = menu.pausa();
        boolean activa = est.activa();
        boolean funciona = est == EstadoProcesado.FUNCIONANDO && pausa == 0;
        float progreso = Mth.clamp(menu.progreso(), 0f, 1f);
        int colEstado = EscritorioOs.colorEstadoProcesado(pausa, est);

        // Nueva muestra de telemetría cada 0,22 s, en el primer dibujo o si el tiempo retrocede.
        if (ultimoMuestreo < 0 || tiempo - ultimoMuestreo >= 0.22f || tiempo < ultimoMuestreo) {
            ultimoMuestreo = tiempo;
            // This shifts the history one slot to the left, dropping the oldest sample. The newest
            // sample always goes in the last slot.
            System.arraycopy(grafica, 1, grafica, 0, grafica.length - 1);
            float pulso = funciona
                    ? 0.55f + 0.40f * (0.5f + 0.5f * Mth.sin(tiempo * 4.5f))
                    : (activa ? 0.25f : 0.08f);
            grafica[grafica.length - 1] = pulso;
        }

        int[][] ranuras = ProcesadoMenu.ranuras(menu.tipo());
        boolean tieneEntrada = IntStream.range(0, menu.tipo().entradas())
                .anyMatch(i -> !m.inventario().getStackInSlot(i).isEmpty());
        boolean salidaLlena = pausa == 3;
        boolean sinEnergia = pausa == 2;
        int colBarra = salidaLlena || sinEnergia ? 0xFFFF6A5A
                : (funciona ? colorAcento : (activa ? 0xFFFFD27A : 0xFF3E4754));
        final int feTick = menu.consumo();

        // Fondo vectorial del plano, dibujado en un solo lote.
        DibujoGui.lote(g, () -> {
            // Entrada: columna con las casillas de entrada.
            tarjeta(g, 24, 46, 128, 266, colorAcento);
            DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C);
            DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);
            for (int i = 0; i < menu.tipo().entradas() && i < ranuras.length; i++) {
                boolean tieneSlot = !m.inventario().getStackInSlot(i).isEmpty();
                // The menu coordinates are doubled for this layout. The 36 px box starts 2 px
                // before the doubled corner so that it frames the item.
                slot36(g, ranuras[i][0] * 2 - 2, ranuras[i][1] * 2 - 2, tieneSlot ? colorAcento : 0);
            }
            // With more than one input, the readiness bar sits lower, at y=158 instead of 152.
            int barY = menu.tipo().entradas() > 1 ? 158 : 152;
            DibujoGui.rect(g, 42, barY, 110, barY + 4, tieneEntrada ? 0xFF58D68D : 0xFF28303B);

            // Ecualizador de consumo y disyuntor bajo la entrada.
            dibujarEcualizadorYDisyuntor(g, sinEnergia, funciona || activa,
                    Mth.clamp(feTick / 120f, 0.25f, 1f), tiempo,
                    apagada(menu.estadoOsPack()), !enMonitor && enDisyuntor(mx, my));

            // Sala de conversión.
            tarjeta(g, 136, 46, 412, 266, colorAcento);
            DibujoGui.rect(g, 148, 74, 400, 220, 0xFF0B0E13);
            DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A);
            DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13);

            // Salida principal y subproducto.
            tarjeta(g, 420, 46, 576, 154, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D);
            for (int i = menu.tipo().entradas(); i < ranuras.length; i++) {
                boolean esPrincipal = i == menu.tipo().entradas();
                slot36(g, ranuras[i][0] * 2 - 2, ranuras[i][1] * 2 - 2,
                        salidaLlena ? 0xFFFF6A5A : (esPrincipal ? 0xFF3D5A4B : 0xFF2E445A));
            }

            // Telemetría.
            tarjeta(g, 420, 158, 576, 266, 0xFF5CA8E6);
            dibujarGraficaTelemetria(g, grafica);

            // Flechas de progreso desde cada entrada y hacia la salida principal y, si existe,
            // el subproducto.
            float progVisual = funciona ? progreso : (activa ? Math.max(0.08f, progreso) : 0f);
            for (int i = 0; i < menu.tipo().entradas() && i < ranuras.length; i++) {
                int yIn = ranuras[i][1] * 2 + 16;
                boolean slotConItem = !m.inventario().getStackInSlot(i).isEmpty();
                dibujarFlechaProgreso(g, 102, 142, yIn,
                        slotConItem ? progVisual : 0f, colorAcento,
                        funciona && slotConItem, tiempo);
            }
            int idxOut = menu.tipo().entradas();
            // If the layout has no output slot, the arrow is drawn at y=93.
            int yOut0 = idxOut < ranuras.length ? ranuras[idxOut][1] * 2 + 16 : 93;
            dibujarFlechaProgreso(g, 404, 428, yOut0, progVisual, 0xFF58D68D, funciona, tiempo);
            if (menu.tipo().salidas() > 1 && idxOut + 1 < ranuras.length) {
                int yOut1 = ranuras[idxOut + 1][1] * 2 + 16;
                dibujarFlechaProgreso(g, 404, 428, yOut1, progVisual, 0xFF5CA8E6, funciona, tiempo);
            }
        });

        // Vacía el lote vectorial antes de lo que se dibuja encima.
        DibujoGui.vaciar(g);

        // Escena de la cámara de planta.
        escena.dibujar(g, 148, 76, 400, 220, funciona, activa, progreso, tiempo);

        // Progreso de la máquina: barra segmentada.
        InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, progreso,
                colBarra, DibujoGui.mezcla(colBarra, 0xFFFFFFFF, 0.45f));

        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(),
                32, 52, 88, colorAcento, 1.05f);
        if (menu.tipo().entradas() <= 1) {
            String estadoIn = Component.translatable(tieneEntrada
                    ? "gui.celestech.os.prod.listo" : "gui.celestech.os.prod.vacio").getString();
            TextoFino.centradoAjustado(g, font, estadoIn, 76, 137, 76,
                    tieneEntrada ? 0xFF58D68D : 0xFF7D8A99, 0.95f);
        }
        TextoFino.centradoAjustado(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t",
                76, 223, 76, feTick > 0 ? colorAcento : 0xFF8F9DAE, 1.0f);
        TextoFino.centradoAjustado(g, font,
                EscritorioOs.textoEstadoProcesado(pausa, est).getString(),
                76, 239, 76, colEstado, 0.9f);
        // LED de estado, encendido con la máquina activa.
        InstrumentosFinos.led(g, 147, 57, 3, colEstado, funciona || activa);
        TextoFino.ajustado(g, font, Component.translatable(claveTituloCamara).getString(),
                156, 52, 196, 0xFFEBF1F7, 1.05f);
        TextoFino.derechaAjustado(g, font, Math.round(progreso * 100) + "%", 404, 52, 46,
                colBarra, 1.05f);
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.salida").getString(),
                428, 52, 140, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D, 1.05f);
        TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.os.prod.principal").getString(),
                474, 88, 92, 0xFFEBF1F7, 0.95f);
        if (menu.tipo().salidas() > 1) {
            TextoFino.ajustado(g, font,
                    Component.translatable("gui.celestech.os.prod.subproducto").getString(),
                    474, 128, 92, 0xFF8F9DAE, 0.95f);
        }
        TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.telemetria").getString(),
                428, 164, 140, 0xFF5CA8E6, 1.05f);
        // Duration is in ticks at 20 per second. For example, 100 ticks is shown as 5.0.
        String cicloTxt = menu.duracion() > 0
                ? Component.translatable("gui.celestech.procesado.ciclo",
                String.format("%.1f", menu.duracion() / 20f)).getString()
                : Component.translatable("gui.celestech.procesado.sin_receta").getString();
        TextoFino.ajustado(g, font, cicloTxt, 428, 184, 140, 0xFFEBF1F7, 0.95f);
        TextoFino.ajustado(g, font,
                Component.translatable("gui.celestech.procesado.hechas", menu.hechas()).getString(),
                428, 200, 82, 0xFF9AA6B8, 0.95f);
        // Multiplicador efectivo: ritmo del tier × mejoras, sin ceros finales.
        float mult = (float) (TierMaquina.RITMO[Mth.clamp(menu.tier(), 1, 5) - 1]
                * m.mejoras().efectos().ritmo());
        String multTxt = Component.translatable("gui.celestech.os.prod.velocidad").getString()
                + " ×" + String.format("%.2f", mult).replaceAll("\\.?0+$", "");
        TextoFino.derechaAjustado(g, font, multTxt, 568, 200, 56, 0xFF58D68D, 0.9f);
        // The tooltip is drawn last so it stays on top of everything else.
        if (!enMonitor) rotuloDisyuntor(g, font, mx, my, menu.estadoOsPack());
    }

}
