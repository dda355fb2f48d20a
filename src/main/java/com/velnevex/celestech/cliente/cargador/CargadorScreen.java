/*
 * Draws the charger's window: a header, a shared energy buffer bar, a left panel for four tool
 * slots and a right panel with a pixel hand scanner. Holding the left button over the scanner
 * sends a machine action to the server through poner, which sends only on change. Each frame
 * dibujarFondo advances clock-driven animation state (escaneo, giro, giro2, pulso) and derives a
 * status from the menu's data. It then hands that status to the painter methods inside one
 * ChasisFino.enFino pass. enMonitor builds a second instance bound to the block; there the hand
 * comes from the block's scan instead of the mouse, and the plate and inventory are left out.
 */
package com.velnevex.celestech.cliente.cargador;

import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.cargador.CargadorMenu;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.FondoHolografico;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.implantes.EnergiaCuerpo;
import com.velnevex.celestech.red.AccionMaquinaPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Ventana del cargador. A la izquierda, las herramientas de las cuatro ranuras; a la derecha, un escáner de
 * mano que, mientras se sostiene y una vez completado, carga el núcleo del jugador. Las dos salidas tiran del
 * mismo bufer de energía.
 */
public class CargadorScreen extends PantallaFina<CargadorMenu> implements PantallaEnMonitor {

    /**
     * Window size in GUI pixels; the drawing code works in doubled units via f, so the frame spans
     * 540 by 504.
     */
    public static final int ANCHO = 270;
    public static final int ALTO = 252;
    /** Alto de la parte que se muestra en un monitor. */
    public static final int ALTO_MONITOR = 144;

    /** Centro del escáner, en px de GUI. */
    private static final int VX = 196, VY = 88;
    /** Un píxel de la mano, en px de GUI. */
    private static final int CELDA = 3;
    /** Radio de la zona que responde al clic alrededor del escáner. */
    private static final int RADIO_CLIC = 31;

    /**
     * Colours are ARGB with full alpha; DibujoGui.alfa lowers the alpha where needed.
     */
    private static final int VERDE_OK = 0xFF8FE3A8;
    private static final int ROJO_MAL = 0xFFFF6A5A;
    private static final int AMARILLO = 0xFFFFD23C;

    // estados que se enseñan en la cabecera y en el visor
    private static final int REPOSO = 0, HERRAMIENTAS = 1, ESCANEANDO = 2, NUCLEO = 3,
            SIN_NUCLEO = 4, SIN_ENERGIA = 5, LLENO = 6;

    /**
     * Built once; indexed as [row][column], 30 rows by 26 columns.
     */
    private static final boolean[][] MANO = crearMano();

    // --- lo que manda el jugador ----------------------------------------------------------------------------
    private boolean sostiene;
    /** El bloque cuando esto se dibuja en un monitor; {@code null} en la ventana normal, donde manda
     *  {@link #sostiene}. */
    private CargadorBE enBE;

    // --- lo que se anima ------------------------------------------------------------------------------------
    private boolean manoVista;
    /**
     * Scan progress from 0 to 1; it keeps its value between frames, so releasing the hand drains
     * it rather than resetting it.
     */
    private float escaneo;
    /**
     * Negative means no frame drawn yet, which makes the first delta zero.
     */
    private float ultimoReloj = -1f;
    /**
     * Accumulated phases for the rings and pulses; they grow or shrink without wrapping and are
     * only used through sin, cos and modulo.
     */
    private float giro, giro2, pulso;

    public CargadorScreen(CargadorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    /**
     * Fills the silhouette in three passes. Finger {11, 3, 1} fills columns 11 to 13 from row 1 to
     * row 15, but row 1 keeps only column 12 to round the tip. The palm runs from row 14 to row
     * 28. The outermost row and column are never set, which mano's neighbour checks depend on.
     */
    private static boolean[][] crearMano() {
        boolean[][] m = new boolean[30][26];
        // dedos: {x, ancho, fila de la punta}
        int[][] dedos = {{7, 3, 5}, {11, 3, 1}, {15, 3, 3}, {19, 3, 8}};
        for (int[] d : dedos)
            for (int y = d[2]; y <= 15; y++)
                for (int x = d[0]; x < d[0] + d[1]; x++)
                    // la punta se redondea quitando sus esquinas
                    if (y != d[2] || (x != d[0] && x != d[0] + d[1] - 1)) m[y][x] = true;
        // palma, y muñeca afinándose hacia abajo
        for (int y = 14; y <= 28; y++) {
            // Narrows the wrist one cell per side below row 25: at y = 28, recorte is 3, so
            // columns 10 to 18 remain.
            int recorte = Math.max(0, y - 25);
            for (int x = 7 + recorte; x <= 21 - recorte; x++) m[y][x] = true;
        }
        // pulgar saliendo hacia la izquierda
        for (int k = 0; k <= 11; k++) {
            int y = 23 - k;
            // Slants the thumb up and left: k = 0 gives row 23 starting at column 6, and k = 11
            // gives row 12 starting at column 6 - 55/11 = 1.
            int x0 = 6 - (k * 5) / 11;
            for (int x = x0; x < x0 + 4 && x >= 0; x++) m[y][x] = true;
        }
        return m;
    }

    /**
     * Example: mx = 220, my = 100 gives 24² + 12² = 720, under 961, so it is inside.
     */
    private static boolean enLaMano(double mx, double my) {
        double dx = mx - VX, dy = my - VY;
        return dx * dx + dy * dy < RADIO_CLIC * RADIO_CLIC;
    }

    /** Avisa al servidor cuando se empieza o se deja de sostener la mano sobre el escáner. */
    private void poner(boolean si) {
        // The early return keeps repeated clicks or closes from resending the same state.
        if (sostiene == si) return;
        sostiene = si;
        // Action 1 carries 1 when the hand goes down and 0 when it lifts.
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), 1, si ? 1 : 0);
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Only a left click inside the disc is taken; any other click falls through to the base
        // handling.
        if (boton == 0 && enLaMano(mx, my)) {
            poner(true);
            return true;
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        // A left release anywhere lifts the hand, so dragging out of the disc before releasing
        // still ends the scan.
        if (boton == 0 && sostiene) {
            poner(false);
            return true;
        }
        return super.alSoltar(mx, my, boton);
    }

    @Override
    public void removed() {
        // que no se quede la mano puesta si la ventana se cierra de cualquier otra manera
        poner(false);
        super.removed();
    }

    /** Para pruebas: pone o quita la mano sin pasar por el ratón. */
    public void manoParaPruebas(boolean si) {
        poner(si);
    }

    private static int f(int normal) {
        // Converts GUI pixels to the doubled units used inside ChasisFino.enFino.
        return normal * 2;
    }

    private static String texto(String clave) {
        // Every label key shares this prefix, so texto("lleno") reads
        // gui.celestech.cargador.lleno.
        return Component.translatable("gui.celestech.cargador." + clave).getString();
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);

        // On a monitor the block's scan start decides; a negative value means nobody is scanning.
        manoVista = enBE != null ? enBE.escaneoDesde() >= 0 : sostiene;
        float reloj = KitFino.reloj();
        // sin salto en el primer cuadro ni cuando el reloj vuelve atrás
        float dt = ultimoReloj < 0 || reloj < ultimoReloj ? 0f : Math.min(0.1f, reloj - ultimoReloj);
        ultimoReloj = reloj;
        // el escaneo sube en 1,1 s y, al retirar la mano, baja en 0,45 s
        escaneo = Mth.clamp(escaneo + (manoVista ? dt / 1.1f : -dt / 0.45f), 0f, 1f);

        // Codes 1 to 4 map to charging, no core, no energy and full in the switch below.
        int estadoCuerpo = menu.estadoCuerpo();
        // núcleo del jugador local
        Minecraft mc = Minecraft.getInstance();
        // A player with zero core capacity counts as having no core, which visor shows as "--".
        boolean hayNucleo = mc.player != null && EnergiaCuerpo.capacidad(mc.player) > 0;
        float nucleo = mc.player == null ? 0f : EnergiaCuerpo.carga(mc.player);

        // A threshold just under 1 avoids relying on exact float equality after repeated
        // additions.
        boolean completo = manoVista && escaneo >= 0.999f;
        // el núcleo solo se carga con el escaneo completo
        boolean cargandoCuerpo = completo && estadoCuerpo == 1;
        // Body output only counts while the core is actually charging, so salida sums just the
        // active outputs.
        int ritmoH = menu.ritmoHerramientas(), ritmoC = cargandoCuerpo ? menu.ritmoCuerpo() : 0;
        int salida = ritmoH + ritmoC;

        // Priority: without the hand, tools charging gives HERRAMIENTAS, otherwise REPOSO. A hand
        // with an incomplete scan gives ESCANEANDO. A complete scan takes the body code, and
        // unknown codes stay ESCANEANDO. So tool charging never shows while the hand is down.
        int estado = !manoVista ? (ritmoH > 0 ? HERRAMIENTAS : REPOSO)
                : !completo ? ESCANEANDO
                : switch (estadoCuerpo) {
                    case 1 -> NUCLEO;
                    case 2 -> SIN_NUCLEO;
                    case 3 -> SIN_ENERGIA;
                    case 4 -> LLENO;
                    default -> ESCANEANDO;
                };
        int colorEstado = switch (estado) {
            case HERRAMIENTAS, NUCLEO -> 0xFFFF9A3A;
            case ESCANEANDO -> 0xFFFFD27A;
            case SIN_NUCLEO, SIN_ENERGIA -> ROJO_MAL;
            case LLENO -> VERDE_OK;
            default -> 0xFF8A919B;
        };
        // lo que gira va más rápido mientras carga o escanea
        float velocidad = estado == NUCLEO ? 2.4f : estado == ESCANEANDO ? 1.6f : 0.35f;
        giro += dt * velocidad;
        giro2 -= dt * velocidad * 0.6f;
        pulso += dt * (estado == NUCLEO ? 0.9f : 0.25f);

        float entra0 = entrada.encendido();
        boolean activo = salida > 0;
        // False on a monitor, which keeps the hover highlight off there even though the mouse is
        // out of range anyway.
        boolean encima = !DibujoGui.fueraDeVentana() && enLaMano(mx, my);
        // en un monitor no se dibujan la chapa ni el inventario
        boolean enMonitor = DibujoGui.fueraDeVentana();

        // Painting order matters: frame, recess and stripe first, then the holographic background,
        // content and veils, and screws last so they stay on top.
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, f(ANCHO), f(ALTO));
            ChasisFino.hueco(g, 5, 5, f(ANCHO) - 5, f(ALTO) - 204);
            ChasisFino.franjaDeAviso(g, 4, f(ALTO) - 204, f(ANCHO) - 4, f(ALTO) - 192);
            if (!enMonitor) ChasisFino.chapa(g, 5, f(ALTO) - 192, f(ANCHO) - 5, f(ALTO) - 5);

            FondoHolografico.pantalla(g, 8, 8, f(ANCHO) - 8, f(ALTO) - 206, reloj, entra0, true);

            cabecera(g, reloj, estado, colorEstado, activo);
            buferDeEnergia(g, reloj, salida);
            // x 132 sits over the tool panel and x 393 over the scanner centre; each tube animates
            // only while its output is active.
            conexion(g, 132, ritmoH > 0, reloj);
            conexion(g, 393, cargandoCuerpo, reloj);
            herramientas(g, reloj, ritmoH);
            visor(g, reloj, estado, colorEstado, completo, hayNucleo, nucleo, encima);

            // The veil rectangles match the panel bounds drawn by herramientas and visor.
            EntradaDePantalla.velo(g, entrada.panel(1), 16, 100, 248, 288);
            EntradaDePantalla.velo(g, entrada.panel(2), 262, 100, 524, 288);

            if (!enMonitor) {
                TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                        f(54) + 2, f(160), 0xFFC8CDD3, 1.3f);
                // Slots at GUI 54, 170; the label above them sits at doubled 110, 320.
                ChasisFino.ranurasInventario(g, 54, 170);
                EntradaDePantalla.velo(g, entrada.panel(3), 10, f(ALTO) - 192, f(ANCHO) - 10, f(ALTO) - 10);
            }
            ChasisFino.tornillos(g, 0, 0, f(ANCHO), f(ALTO), 14);
        });
    }

    private void cabecera(GuiGraphics g, float t, int estado, int color, boolean activo) {
        // The halo alpha swings between 35 and 75 with the clock while any output is active.
        if (activo)
            KitFino.halo(g, 36, 30, 30, 0xFFFF9A3A, 55 + Math.round(20 * Mth.sin(t * 5f)));
        KitFino.disco(g, 36, 30, 20, 0xFF14181E);
        KitFino.disco(g, 36, 30, 18, 0xFF59626D);
        KitFino.disco(g, 36, 30, 16, 0xFF0C0F13);
        int rayo = activo ? DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFFFFF, 0.25f + 0.25f * Mth.sin(t * 7f))
                : DibujoGui.alfa(0xFFFF9A3A, 190);
        // Three thick lines draw a lightning bolt; while active its colour shimmers toward white.
        KitFino.linea(g, 40, 18, 31, 32, 4, rayo);
        KitFino.linea(g, 31, 32, 41, 32, 4, rayo);
        KitFino.linea(g, 41, 32, 32, 44, 4, rayo);
        KitFino.elipse(g, 36, 30, 20, 20, DibujoGui.alfa(0xFF8A95A2, 200), 0, 36);

        TextoFino.dibujar(g, font, title.getString(), 68, 14, 0xFFFF9A3A, 1.7f);
        TextoFino.dibujar(g, font, texto("subtitulo").toUpperCase(), 68, 36, 0xFF8A919B, 0.95f);

        // REPOSO and any unknown state fall to the default "reposo" key.
        String clave = switch (estado) {
            case HERRAMIENTAS -> "estado_herramientas";
            case ESCANEANDO -> "escaneando";
            case NUCLEO -> "cargando";
            case SIN_NUCLEO -> "sin_nucleo";
            case SIN_ENERGIA -> "sin_energia";
            case LLENO -> "lleno";
            default -> "reposo";
        };
        ChasisFino.capsula(g, 318, 14, 526, 46, color);
        // Steady in REPOSO; otherwise lit while sin(6t) > -0.4, which is roughly 63 percent of
        // each cycle.
        InstrumentosFinos.led(g, 338, 30, 4, color, estado == REPOSO || Mth.sin(t * 6f) > -0.4f);
        TextoFino.centradoAjustado(g, font, texto(clave).toUpperCase(), 434, 24, 166, color, 1.2f);
    }

    private void buferDeEnergia(GuiGraphics g, float t, int salida) {
        TextoFino.dibujar(g, font, texto("bufer").toUpperCase(), 16, 60, 0xFF8A919B, 1.0f);
        if (salida > 0) {
            TextoFino.centrado(g, font, texto("salida").toUpperCase() + " "
                            + Numeros.miles(salida) + " FE/t", 270, 60, 0xFFFFC24D, 1.0f);
        }
        // The text uses a fixed 200000 FE capacity, while the bar uses the menu's energy fraction.
        TextoFino.derecha(g, font, Numeros.miles(menu.energiaExacta()) + " / " + Numeros.miles(200000L)
                + " FE", 524, 60, AMARILLO, 1.0f);
        InstrumentosFinos.barraSegmentada(g, 16, 72, 524, 88, 64, menu.energia(), AMARILLO, 0xFFFFF0A0);

        // destello que recorre la parte llena de la barra mientras sale energía
        if (salida > 0 && menu.energia() > 0.02f) {
            // The head sweeps 150 units per clock unit, wrapping every 504, and is drawn only
            // inside the filled part. Example: at energy 0.5, der is 270; at t = 2 the head is
            // 318, so nothing is drawn.
            int izq = 18, der = 18 + Math.round(504 * menu.energia());
            int cabeza = izq + Math.round((t * 150f) % 504);
            if (cabeza < der) DibujoGui.lote(g, () -> {
                for (int k = 0; k < 5; k++)
                    DibujoGui.rect(g, Math.max(izq, cabeza - k * 5), 74, Math.max(izq, cabeza - k * 5) + 6, 76,
                            DibujoGui.alfa(0xFFFFFFFF, 130 - k * 24));
            });
        }
        DibujoGui.lote(g, () -> {
            for (int k = 0; k <= 4; k++) {
                // Ticks at 18, 144, 270, 396 and 522 split the 504-unit bar into quarters.
                int x = 18 + k * 126;
                DibujoGui.rect(g, x - 1, 90, x + 1, 94, DibujoGui.alfa(0xFF8A919B, 120));
            }
        });
    }

    private static void conexion(GuiGraphics g, int x, boolean vivo, float t) {
        // tramo corto de tubo entre la barra del bufer y el panel de abajo
        int[][] camino = {{x, 90}, {x, 101}};
        KitFino.tubo(g, camino, 3);
        if (vivo) KitFino.flujo(g, camino, t, 36f, 2, 0xFFFF9A3A);
    }

    private void herramientas(GuiGraphics g, float t, int ritmo) {
        KitFino.panel(g, font, 16, 100, 248, 288, texto("herramientas").toUpperCase(), 0xFFFF9A3A);
        for (int i = 0; i < 4; i++) {
            // Rows sit at GUI 65, 83, 101 and 119, so in doubled units they sit at 130, 166, 202
            // and 238; the background stripe alternates alpha 7 and 3.
            int y = 65 + i * 18, yf = f(y);
            g.fill(24, yf - 2, 240, yf + 34, DibujoGui.alfa(0xFFFFFFFF, i % 2 == 0 ? 7 : 3));
            ChasisFino.ranura(g, 15, y);
            float c = menu.cargaRanura(i);
            // A negative charge marks an empty slot, which gets a label and dashed line and skips
            // the rest.
            if (c < 0) {
                TextoFino.dibujar(g, font, texto("libre").toUpperCase(), 78, yf + 12,
                        DibujoGui.alfa(0xFF8A919B, 170), 0.95f);
                // línea discontinua en la ranura libre
                DibujoGui.lote(g, () -> {
                    for (int x = 78; x < 238; x += 8)
                        DibujoGui.rect(g, x, yf + 28, x + 4, yf + 29, DibujoGui.alfa(0xFF8A919B, 60));
                });
                continue;
            }
            ItemStack pila = menu.slots.get(i).getItem();
            boolean llena = c >= 0.999f;
            // The menu gives one total tool rate, so while it is positive every occupied slot
            // below full is drawn as charging.
            boolean cargando = ritmo > 0 && !llena;
            int color = llena ? VERDE_OK : 0xFFFF9A3A;

            TextoFino.ajustado(g, font, pila.getHoverName().getString(), 78, yf + 2, 118,
                    0xFFC8CDD3, 0.95f);
            TextoFino.derecha(g, font, Math.round(c * 100) + " %", 238, yf + 2,
                    llena ? VERDE_OK : AMARILLO, 0.95f);
            InstrumentosFinos.barraSegmentada(g, 78, yf + 17, 238, yf + 29, 20, c, color, DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f));

            // destello sobre la barra de la ranura que se está cargando
            if (cargando) {
                int izq = 80, der = izq + Math.round(c * 156);
                // Offsetting by 41 per slot keeps the four sweeps out of step.
                int cabeza = izq + Math.round((t * 80f + i * 41) % 156);
                if (cabeza < der) DibujoGui.lote(g, () -> {
                    for (int k = 0; k < 4; k++)
                        DibujoGui.rect(g, Math.max(izq, cabeza - k * 4), yf + 19, Math.max(izq, cabeza - k * 4) + 5,
                                yf + 21, DibujoGui.alfa(0xFFFFFFFF, 140 - k * 30));
                });
                // el LED parpadea mientras carga
                InstrumentosFinos.led(g, 70, yf + 8, 2, 0xFFFF9A3A, Mth.sin(t * 8f + i) > -0.3f);
            } else if (llena) {
                InstrumentosFinos.led(g, 70, yf + 8, 2, VERDE_OK, true);
            }
        }
        TextoFino.dibujar(g, font, texto("salida").toUpperCase(), 30, 274, 0xFF8A919B, 0.85f);
        TextoFino.derecha(g, font, ritmo > 0 ? "+" + Numeros.miles(ritmo) + " FE/t" : "0 FE/t",
                226, 274, ritmo > 0 ? 0xFFFFC24D : 0xFF8A919B, 0.85f);
    }

    private void visor(GuiGraphics g, float t, int estado, int color, boolean completo, boolean hayNucleo,
                       float nucleo, boolean encima) {
        KitFino.panel(g, font, 262, 100, 524, 288, texto("escaner").toUpperCase(), 0xFFFF9A3A);
        int cx = f(VX), cy = f(VY);
        // Background glow strength rises from 18 at rest to 34 while scanning and 52 while
        // charging the core.
        int fondo = estado == NUCLEO ? 52 : estado == ESCANEANDO ? 34 : 18;
        KitFino.halo(g, cx, cy, 64, color, fondo);
        // The bright head runs at 1.7 times the ring's own rotation, so the highlight travels
        // around the marks.
        anillo(g, cx, cy, 53, giro, DibujoGui.alfa(color, estado == REPOSO ? 130 : 230), 48, giro * 1.7f);
        KitFino.elipse(g, cx, cy, 46, 46, DibujoGui.alfa(color, 90), 0, 72);
        marcasGiratorias(g, cx, cy, 42, giro2, DibujoGui.alfa(0xFFFFFFFF, 80));

        // cargando: anillos que se expanden desde el centro
        if (estado == NUCLEO) {
            for (int k = 0; k < 3; k++) {
                // Three rings a third of a cycle apart: at p = 0 the radius is 14 with alpha 190,
                // and at p = 1 it is 52 with alpha 0.
                float p = (pulso + k / 3f) % 1f;
                int r = Math.round(14 + 38 * p);
                KitFino.elipse(g, cx, cy, r, r, DibujoGui.alfa(color, Math.round(190 * (1 - p))), 0, 60);
            }
        }
        // esquinas de la caja del escáner y marcas en los ejes
        int w = 62, h = 54;
        DibujoGui.esquinasCaja(g, cx - w, cy - h, cx + w, cy + h, 8,
                DibujoGui.alfa(color, encima ? 255 : estado == REPOSO ? 150 : 220));
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 2; k++) {
                // s = -1 draws the left and top marks and s = 1 the right and bottom ones, each
                // starting 5 units inside the box and reaching outward.
                int s = k == 0 ? -1 : 1;
                DibujoGui.rect(g, cx + s * (w - 5) - (s < 0 ? 6 : 0), cy, cx + s * (w - 5) + (s > 0 ? 6 : 0),
                        cy + 1, DibujoGui.alfa(color, 70));
                DibujoGui.rect(g, cx, cy + s * (h - 5) - (s < 0 ? 4 : 0), cx + 1, cy + s * (h - 5) + (s > 0 ? 4 : 0),
                        DibujoGui.alfa(color, 70));
            }
        });

        if (manoVista) TextoFino.derecha(g, font, Math.round(escaneo * 100) + " %", 514, 109, color, 1.0f);
        // Centres the grid: 26 × 3 / 2 = 39 left and 30 × 3 / 2 = 45 up from the scanner centre.
        mano(g, cx - MANO[0].length * CELDA / 2, cy - MANO.length * CELDA / 2, color, completo, estado);

        String clave = switch (estado) {
            case ESCANEANDO -> "escaneando";
            case NUCLEO -> "cargando";
            case SIN_NUCLEO -> "sin_nucleo";
            case SIN_ENERGIA -> "sin_energia";
            case LLENO -> "lleno";
            default -> "mantener";
        };
        // In the idle states the hint brightens under the mouse; all other states use the status
        // colour.
        int colorTexto = estado == REPOSO || estado == HERRAMIENTAS ? (encima ? 0xFFC8CDD3 : 0xFF8A919B) : color;
        TextoFino.centradoAjustado(g, font, texto(clave).toUpperCase(), cx, 234, 240, colorTexto, 1.1f);

        TextoFino.dibujar(g, font, texto("nucleo").toUpperCase(), 274, 253, 0xFF8A919B, 0.95f);
        Minecraft mc = Minecraft.getInstance();
        // Shows rounded current and maximum core energy, or "--" without a core or player.
        String cifras = hayNucleo && mc.player != null
                ? Numeros.miles(Math.round(EnergiaCuerpo.energia(mc.player))) + " / "
                + Numeros.miles(Math.round(EnergiaCuerpo.capacidad(mc.player))) + " FE" : "--";
        TextoFino.derecha(g, font, cifras, 512, 253,
                hayNucleo ? 0xFFC8CDD3 : DibujoGui.alfa(0xFF8A919B, 180), 0.95f);
        InstrumentosFinos.barraSegmentada(g, 274, 264, 512, 275, 32, hayNucleo ? nucleo : 0,
                hayNucleo ? 0xFFFF9A3A : 0xFF3A3F46, 0xFFFFE0B0);

        // destello sobre la barra del núcleo mientras carga
        if (estado == NUCLEO && hayNucleo && nucleo > 0.01f) {
            int izq = 276, der = izq + Math.round(234 * nucleo);
            int cabeza = izq + Math.round((t * 160f) % 234);
            if (cabeza < der) DibujoGui.lote(g, () -> {
                for (int k = 0; k < 4; k++)
                    DibujoGui.rect(g, Math.max(izq, cabeza - k * 5), 266, Math.max(izq, cabeza - k * 5) + 6, 268,
                            DibujoGui.alfa(0xFFFFFFFF, 140 - k * 30));
            });
        }
        // The rate is read from the menu directly, since only this state implies body output.
        if (estado == NUCLEO) TextoFino.centrado(g, font,
                "+" + Numeros.miles(menu.ritmoCuerpo()) + " FE/t", cx, 279, 0xFFFFC24D, 0.8f);
    }

    /**
     * d is how far a mark lies behind the head, measured in [0, 2π). Marks within 1.4 radians
     * behind it blend toward the bright colour linearly, and the rest keep the dim colour. Every
     * fourth mark is 4 units wide, and the others are 2.
     */
    private static void anillo(GuiGraphics g, int cx, int cy, int r, float giro, int color, int marcas, float cabeza) {
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < marcas; k++) {
                float a = giro + k * Mth.TWO_PI / marcas;
                // brillo que sigue a la cabeza del giro y se apaga detrás
                float d = Mth.positiveModulo(cabeza - a, Mth.TWO_PI);
                float cola = d < 1.4f ? 1f - d / 1.4f : 0f;
                int largo = k % 4 == 0 ? 4 : 2;
                int x = cx + Math.round(Mth.cos(a) * r), y = cy + Math.round(Mth.sin(a) * r);
                int c = DibujoGui.mezcla(DibujoGui.alfa(color, 110), DibujoGui.mezcla(color, 0xFFFFFFFF, 0.5f), cola);
                DibujoGui.rect(g, x - largo / 2, y - largo / 2, x - largo / 2 + largo, y - largo / 2 + largo, c);
            }
        });
    }

    /**
     * Four spokes 90 degrees apart, each made of six dots stepping inward from r to r - 5.
     */
    private static void marcasGiratorias(GuiGraphics g, int cx, int cy, int r, float giro, int color) {
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 4; k++) {
                float a = giro + k * (Mth.HALF_PI);
                for (int s = 0; s < 6; s++) {
                    int x = cx + Math.round(Mth.cos(a) * (r - s)), y = cy + Math.round(Mth.sin(a) * (r - s));
                    DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1, color);
                }
            }
        });
    }

    /**
     * La mano de píxeles. Se rellena desde abajo según avanza el escaneo.
     */
    private void mano(GuiGraphics g, int ox, int oy, int color, boolean completo, int estado) {
        int filas = MANO.length, cols = MANO[0].length, c = CELDA;
        // filas ya escaneadas, contadas desde abajo
        float nivel = escaneo * filas;
        float latido = completo && estado == NUCLEO ? 0.5f + 0.5f * Mth.sin(pulso * Mth.TWO_PI * 3f) : 0f;
        DibujoGui.lote(g, () -> {
            for (int fila = 0; fila < filas; fila++) {
                int desdeAbajo = filas - 1 - fila;
                boolean llena = desdeAbajo < nivel;
                for (int col = 0; col < cols; col++) {
                    if (!MANO[fila][col]) continue;
                    // Short-circuiting stops at the outer rows and columns before neighbour
                    // indexing; those cells are never set anyway, so inner cells always have
                    // neighbours in range.
                    boolean borde = fila == 0 || col == 0 || fila == filas - 1 || col == cols - 1
                            || !MANO[fila - 1][col] || !MANO[fila + 1][col]
                            || !MANO[fila][col - 1] || !MANO[fila][col + 1];
                    int pintura;
                    if (!llena) {
                        // sin escanear: rejilla apagada
                        pintura = borde ? 0xFF51697C : (fila % 2 == 0 ? 0xFF161D24 : 0xFF11171D);
                    } else {
                        // u runs from 0 at the bottom row to nearly 1 at the top, so lit cells
                        // brighten upward from a darkened shade of the status colour.
                        float u = desdeAbajo / (float) filas;
                        int cuerpo = DibujoGui.mezcla(DibujoGui.mezcla(color, 0xFF000000, 0.55f), color, 0.35f + 0.65f * u);
                        // filas alternas algo más oscuras, como líneas de escaneo
                        if (fila % 2 == 1) cuerpo = DibujoGui.mezcla(cuerpo, 0xFF000000, 0.18f);
                        pintura = borde ? DibujoGui.mezcla(color, 0xFFFFFFFF, 0.55f + 0.3f * latido)
                                : DibujoGui.mezcla(cuerpo, 0xFFFFFFFF, 0.25f * latido);
                    }
                    int px = ox + col * c, py = oy + fila * c;
                    DibujoGui.rect(g, px, py, px + c, py + c, pintura);
                }
            }
        });

        // línea de barrido con una estela que se desvanece por encima
        if (manoVista && escaneo > 0.01f && escaneo < 0.999f) {
            int y = oy + Math.round((filas - nivel) * c);
            for (int k = 0; k < 6; k++)
                DibujoGui.rect(g, ox - 16, y - 3 - k * 2, ox + cols * c + 16, y - k * 2,
                        DibujoGui.alfa(color, 70 - k * 11));
            DibujoGui.rect(g, ox - 16, y - 2, ox + cols * c + 16, y + 2, 0xFFFFFFFF);
        }
    }

    // --- MONITOR --------------------------------------------------------------------------------------------

    /**
     * Crea la pantalla para dibujarla en un monitor, con su propio menú sobre el bloque.
     */
    public static CargadorScreen enMonitor(CargadorBE be) {
        // Needs a local player, since the menu is built on that player's inventory. Container id 0
        // and the block's own data feed the menu.
        var mc = Minecraft.getInstance();
        var inv = mc.player.getInventory();
        var s = new CargadorScreen(new CargadorMenu(0, inv, be, be.datos()), inv, be.getDisplayName());
        // Set before init so the first frame already reads the hand state from the block.
        s.enBE = be;
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override public int anchoEnMonitor() { return ANCHO; }
    /**
     * Width is the full window; height stops below the panels.
     */
    @Override public int altoEnMonitor() { return ALTO_MONITOR; }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Mouse coordinates far outside keep every hover test false; the final vaciar flushes what
        // was batched.
        dibujarFondo(g, partialTick, -1000, -1000);
        DibujoGui.vaciar(g);
    }

    @Override
    public void tickEnMonitor() {
        // Forwards the monitor's tick to the screen's own container tick.
        containerTick();
    }
}
