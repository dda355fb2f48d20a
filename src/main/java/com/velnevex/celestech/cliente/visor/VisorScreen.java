package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.item.ChipVisorItem;
import com.velnevex.celestech.item.GafasEstelaresItem;
import com.velnevex.celestech.red.VisorAccionPayload;
import com.velnevex.celestech.visor.Notificaciones;
import com.velnevex.celestech.visor.VisorDatos;
import com.velnevex.celestech.visor.VisorMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Pantalla del visor estelar, repartida en tres pestañas:
 *   · Módulos   — funciones, núcleo con los zócalos de chips y energía.
 *   · Pantalla  — vista previa de la disposición de los elementos del HUD, con
 *                 selección, arrastre, escala y restablecer.
 *   · Ajustes   — los avisos configurables del visor.
 *
 * La cabecera y las pestañas quedan siempre a la vista; el cuerpo cambia con una
 * pequeña transición. Todo se dibuja a doble resolución (600×512). El interruptor
 * de encendido y cada chip se conmutan con acciones enviadas al servidor; la
 * pestaña Pantalla sólo toca la configuración del cliente.
 */
public class VisorScreen extends PantallaFina<VisorMenu> {

    public static final int ANCHO = 300, ALTO = 256;
    private static final ResourceLocation ICONOS = tex("iconos"), PEANA = tex("peana");

    /** Iconos, en celdas de 16 px de un único atlas de 128×32. */
    private static final int I_OBJETIVO = 0, I_ASTROS = 1, I_RADAR = 2,
            I_PROSPECCION = 3, I_MODULOS = 4, I_PANTALLA = 5, I_AJUSTES = 6,
            I_ENCENDIDO = 7, I_COHETE = 8, I_METEORITO = 9, I_LLENA = 10,
            I_HECHO = 11, I_DESCUBRIMIENTO = 12, I_ENERGIA = 13, I_CANDADO = 14,
            I_MAS = 15;

    // Paleta del visor.
    private static final int APAGADO = 0xFF77716B, DESACTIVADO = 0xFF4F4A45,
            BLANCO = 0xFFF6F1EA, RAIL = 0xFF1D1914;

    // Cotas en píxeles de la pantalla fina (600×512, el doble de la interfaz).
    private static final int SX0 = 504, SY0 = 14, SX1 = 580, SY1 = 46;       // interruptor
    private static final int TY0 = 52, TY1 = 78;                              // pestañas
    private static final int[] TX0 = {12, 138, 264}, TX1 = {132, 258, 384};   // pestaña i
    private static final int PY0 = 86, PY1 = 312;                             // paneles

    // Modo Módulos: columna izquierda, núcleo y columna derecha.
    private static final int LX0 = 12, LX1 = 172;       // columna izquierda
    private static final int CX0 = 178, CX1 = 422;      // panel del núcleo
    private static final int RX0 = 428, RX1 = 588;      // columna derecha
    private static final int CX = 300;                  // centro
    // Filas de chips del panel izquierdo y la columna de sus interruptores.
    private static final int FILA0 = 214, FILA = 50, IX0 = 130, IX1 = 166;
    // Pestaña Ajustes: primera fila, paso entre filas y columna de interruptores.
    private static final int AJ_Y0 = 126, AJ_FILA = 32, AJ_X0 = 520, AJ_X1 = 556;
    /** Medio lado de cada zócalo: más pequeño cuantos más zócalos hay. */
    private static int medioDe(int zocalos) {
        // Up to 2 slots use a half-side of 26 px, 3 or 4 use 22 px, and more use 20 px, so the
        // slots fit in the núcleo panel.
        return zocalos <= 2 ? 26 : zocalos <= 4 ? 22 : 20;
    }
    private int medio = 26;
    private static final int LISTA_Y0 = 124, LISTA_FILA = 28;
    private static final int ESC_Y = 258, BTN_MENOS_X0 = 250, BTN_MAS_X0 = 350, BTN_X1 = 28;
    private static final int REST_Y0 = 272, REST_Y1 = 292, REST_X0 = 404, REST_X1 = 566;
    // Caja disponible para la vista previa.
    private static final int PV_X0 = 190, PV_X1 = 576, PV_Y0 = 120, PV_Y1 = 264;

    /** 0 Módulos, 1 Pantalla, 2 Ajustes — el orden de las cajas TX0/TX1. */
    private int pestana = 0;
    /** Elemento del HUD seleccionado en la pestaña Pantalla. */
    private int seleccionado = 0;
    /** Arrastre abierto sobre la vista previa; lo abre el clic y lo cierra el soltar. */
    private boolean arrastrando = false;

    /** Tiempo de referencia, en nanosegundos, para las animaciones. */
    private long ultimo = System.nanoTime();
    /** Duración del último fotograma, en segundos. */
    private float dt;
    /** Avance 0→1 del cambio de pestaña. */
    private float cambioPestana = 1f;

    // Valores mostrados con inercia; negativos hasta el primer fotograma.
    private float cargaMostrada = -1f, fe = -1f;
    /** Posición animada de cada interruptor por su clave. */
    private final Map<String, Float> deslizamiento = new HashMap<>();
    /** Chip visto la vez anterior en cada zócalo y el momento en que se montó. */
    private final String[] zocaloPrevio = {"", "", "", "", "", ""};
    private final long[] zocaloInstalado = new long[6];

    public VisorScreen(VisorMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    private static ResourceLocation tex(String nombre) {
        return CelesTech.id("textures/gui/visor/" + nombre + ".png");
    }

    /**
     * The visor is looked up on the player each frame; an empty stack is treated as visor off with
     * no charge.
     */
    private ItemStack visor() { return VisorDatos.buscar(minecraft.player); }

    private static String romano(ItemStack visor) {
        int nivel = visor.getItem() instanceof GafasEstelaresItem v ? v.nivel() : 1;
        return nivel >= 3 ? "III" : nivel == 2 ? "II" : "I";
    }

    private static String tr(String clave, Object... args) {
        return Component.translatable(clave, args).getString();
    }

    // ── tecla ────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(int tecla, int codigoCanal, int modificadores) {
        // La misma tecla que abre el visor lo cierra.
        if (TeclasVisor.ABRIR.matches(tecla, codigoCanal)) {
            // The same key closes the screen and is consumed here, so it does not reach the
            // superclass and reopen anything.
            onClose();
            return true;
        }
        return super.keyPressed(tecla, codigoCanal, modificadores);
    }

    // ── clic y pestañas ──────────────────────────────────────────────────────

    private void clic() {
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
    }

    private void irA(int nueva) {
        // Choosing the active tab again does not restart the transition or play the click.
        if (nueva == pestana) return;
        pestana = nueva;
        cambioPestana = 0f;    // arranca la transición del contenido
        clic();
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // Mouse coordinates come in interface pixels. All hit boxes are on the double-resolution
        // canvas, so they are doubled before comparing.
        double fx = mx * 2, fy = my * 2;
        if (boton == 0) {
            // El interruptor de encendido: acción 0 al servidor.
            if (fx >= SX0 && fx < SX1 && fy >= SY0 && fy < SY1) {
                // Action 0 only asks for the power change. The switch position follows
                // VisorDatos.encendido on the next frames, not the click.
                VisorAccionPayload.enviar(0);
                clic();
                return true;
            }
            // Las pestañas.
            if (fy >= TY0 && fy < TY1) {
                for (int i = 0; i < 3; i++) {
                    if (fx >= TX0[i] && fx < TX1[i]) { irA(i); return true; }
                }
            }
            // This check comes after the header and the tabs, so those keep working from the
            // Pantalla tab. The tab always answers true, so nothing reaches the superclass from
            // here.
            if (pestana == 1) {
                // La pestaña Pantalla consume cualquier clic sobre ella.
                return clicPantalla(fx, fy);
            }
            // Ajustes: cada interruptor invierte su aviso en la configuración del cliente.
            if (pestana == 2) {
                for (int i = 0; i < Notificaciones.TIPOS.size(); i++) {
                    int y = AJ_Y0 + i * AJ_FILA;
                    // The hit box is 22 px tall, slightly taller than the 20 px the switch is
                    // drawn at, to make it easier to hit.
                    if (fx >= AJ_X0 && fx < AJ_X1 && fy >= y && fy < y + 22) {
                        String tipo = Notificaciones.TIPOS.get(i);
                        ConfiguracionCliente.fijarAviso(tipo,
                                !ConfiguracionCliente.avisoActivo(tipo));
                        clic();
                        return true;
                    }
                }
                return super.alClic(mx, my, boton);
            }
            // Módulos: el interruptor de cada chip montado (acción 2 con su zócalo).
            List<Integer> chips = filasChips();
            int paso = pasoFilas(chips.size());
            for (int k = 0; k < chips.size(); k++) {
                int y = FILA0 + k * paso;
                if (fx >= IX0 && fx < IX1 && fy >= y + 8 && fy < y + 28) {
                    // Action 2 carries the slot index; the server decides the chip's new state.
                    // The screen only shows the change when the stack data comes back.
                    VisorAccionPayload.enviar(2, chips.get(k));
                    clic();
                    return true;
                }
            }
        }
        return super.alClic(mx, my, boton);
    }

    // ── edición de la disposición ────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // Mientras el visor está abierto, la disposición del HUD se edita.
        HudDisposicion.empezarEdicion();
    }

    @Override
    public void removed() {
        HudDisposicion.terminarEdicion();
        super.removed();
    }

    @Override
    protected boolean alSoltar(double mx, double my, int boton) {
        if (arrastrando) {
            arrastrando = false;
            // Saving happens only on release; the drag itself only calls fijar. This avoids
            // writing the configuration on every mouse move.
            HudDisposicion.guardar();   // guarda la disposición al terminar el arrastre
            return true;
        }
        return super.alSoltar(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (pestana == 1 && sy != 0) {
            // Each wheel notch changes the scale by 5 % and the buttons by 10 %; cambiarEscala
            // rounds to multiples of 0.05.
            cambiarEscala(sy > 0 ? 0.05f : -0.05f);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /** Tamaño de la ventana a doble resolución, igual que el dibujo. */
    private int ancho2() { return minecraft.getWindow().getGuiScaledWidth() * 2; }
    private int alto2() { return minecraft.getWindow().getGuiScaledHeight() * 2; }

    /** Lienzo de vista previa como {x0, y0, x1, y1, k}: la caja PV centrada y
     *  ajustada a la proporción de la ventana; k es la escala ventana→lienzo. */
    private float[] vista() {
        float ratio = (float) ancho2() / alto2();
        // The widest box with the window's aspect ratio that fits in the preview box. For example,
        // a 16:9 ratio in 386×144 gives w = min(386, 256) = 256 and h = 144.
        float w = Math.min(PV_X1 - PV_X0, (PV_Y1 - PV_Y0) * ratio), h = w / ratio;
        float x0 = PV_X0 + (PV_X1 - PV_X0 - w) / 2f, y0 = PV_Y0 + (PV_Y1 - PV_Y0 - h) / 2f;
        // k = w / window width converts window pixels (at double resolution) into canvas pixels.
        // For example, 256 / 1920 ≈ 0.133.
        return new float[]{x0, y0, x0 + w, y0 + h, w / ancho2()};
    }

    /** Caja de un elemento del HUD en la ventana, con su escala aplicada. */
    private float[] cajaDe(int i) {
        String e = ConfiguracionCliente.HUD_ELEMENTOS[i];
        return HudDisposicion.cajaColocada(e, ancho2(), alto2(),
                HudDisposicion.x(e), HudDisposicion.y(e), HudDisposicion.escala(e));
    }

    /** Clic sobre la pestaña Pantalla: selecciona, escala, restablece o empieza
     *  a arrastrar un elemento de la vista previa. */
    private boolean clicPantalla(double fx, double fy) {
        // Lista de elementos.
        for (int i = 0; i < ConfiguracionCliente.HUD_ELEMENTOS.length; i++) {
            int y = LISTA_Y0 + i * LISTA_FILA;
            // These are the same hit bounds listaPantalla uses for highlighting, so the hover and
            // the click agree.
            if (fx >= LX0 + 10 && fx < LX0 + 150 && fy >= y && fy < y + LISTA_FILA - 4) {
                seleccionado = i;
                clic();
                return true;
            }
        }
        // Botones de escala.
        if (fy >= REST_Y0 && fy < REST_Y1) {
            if (fx >= BTN_MENOS_X0 && fx < BTN_MENOS_X0 + BTN_X1) {
                cambiarEscala(-0.1f);
                clic();
                return true;
            }
            if (fx >= BTN_MAS_X0 && fx < BTN_MAS_X0 + BTN_X1) {
                cambiarEscala(0.1f);
                clic();
                return true;
            }
        }
        // Restablecer.
        if (fx >= REST_X0 && fx < REST_X1 && fy >= REST_Y0 && fy < REST_Y1) {
            // Only the selected element is reset, and the result is saved immediately because no
            // release follows.
            HudDisposicion.restablecer(ConfiguracionCliente.HUD_ELEMENTOS[seleccionado]);
            HudDisposicion.guardar();
            clic();
            return true;
        }
        // Vista previa: agarra el elemento bajo el cursor, dando prioridad a los
        // últimos de la lista.
        float[] v = vista();
        if (fx >= v[0] && fx < v[2] && fy >= v[1] && fy < v[3]) {
            // The loop walks from the end so that, when boxes overlap, the element that is drawn
            // later wins.
            for (int i = ConfiguracionCliente.HUD_ELEMENTOS.length - 1; i >= 0; i--) {
                float[] c = cajaDe(i);
                float cx0 = v[0] + c[0] * v[4], cy0 = v[1] + c[1] * v[4];
                float cx1 = v[0] + c[2] * v[4], cy1 = v[1] + c[3] * v[4];
                // The box grows by 3 px on each side so that small elements can still be grabbed.
                if (fx >= cx0 - 3 && fx < cx1 + 3 && fy >= cy0 - 3 && fy < cy1 + 3) {
                    seleccionado = i;
                    arrastrando = true;
                    return true;
                }
            }
        }
        // Un clic en vacío dentro de la pestaña no pasa a la superclase.
        return true;
    }

    @Override
    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        if (pestana != 1 || !arrastrando || boton != 0) {
            return super.alArrastrar(mx, my, boton, dx, dy);
        }
        float[] v = vista();
        // El delta llega en píxeles de la interfaz; se pasa al lienzo y luego a la ventana.
        String e = ConfiguracionCliente.HUD_ELEMENTOS[seleccionado];
        int w2 = ancho2(), h2 = alto2();
        // dx comes in interface pixels. It is doubled to reach the canvas, divided by k to reach
        // the window, and divided by the window size because the position is stored as a fraction
        // of it.
        float nx = HudDisposicion.x(e) + (float) (dx * 2 / v[4]) / w2;
        float ny = HudDisposicion.y(e) + (float) (dy * 2 / v[4]) / h2;
        float[] c = HudDisposicion.cajaColocada(e, w2, h2, nx, ny, HudDisposicion.escala(e));
        // After moving, the box is pushed back inside the window on each axis. The left and top
        // edges are checked before the right and bottom ones, so a box larger than the window ends
        // up aligned with the origin only if the second correction does not push it back out.
        if (c[0] < 0) nx -= c[0] / w2;
        if (c[2] > w2) nx -= (c[2] - w2) / w2;
        if (c[1] < 0) ny -= c[1] / h2;
        if (c[3] > h2) ny -= (c[3] - h2) / h2;
        HudDisposicion.fijar(e, nx, ny, HudDisposicion.escala(e));
        return true;
    }

    private void cambiarEscala(float delta) {
        String e = ConfiguracionCliente.HUD_ELEMENTOS[seleccionado];
        // The scale is rounded to multiples of 0.05 and held within 0.5..2.0. For example, 1.0 +
        // 0.1 stays exactly 1.1 even when the float sum drifts.
        float s = Mth.clamp(
                Math.round((HudDisposicion.escala(e) + delta) * 20f) / 20f, 0.5f, 2.0f);
        // Si la caja escalada se sale de la ventana, se devuelve dentro.
        int w2 = ancho2(), h2 = alto2();
        float nx = HudDisposicion.x(e), ny = HudDisposicion.y(e);
        float[] c = HudDisposicion.cajaColocada(e, w2, h2, nx, ny, s);
        // Growing the scale can push the box out of the window, so it is moved back in just like
        // during a drag.
        if (c[0] < 0) nx -= c[0] / w2;
        if (c[2] > w2) nx -= (c[2] - w2) / w2;
        if (c[1] < 0) ny -= c[1] / h2;
        if (c[3] > h2) ny -= (c[3] - h2) / h2;
        HudDisposicion.fijar(e, nx, ny, s);
        HudDisposicion.guardar();
    }

    // ── dibujo ───────────────────────────────────────────────────────────────

    @Override
    protected void dibujarFondo(GuiGraphics g, float tiempo, int mx, int my) {
        DibujoGui.vaciar(g);
        // dt sale del reloj de pared y adelanta la transición de pestaña.
        long ahora = System.nanoTime();
        // dt is capped at 0.1 s so that a long pause (a stall, or the window losing focus) does
        // not make the animations jump in a single frame.
        dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        // The 4.5 speed means the tab transition takes about 0.22 s to go from 0 to 1.
        cambioPestana = Math.min(1f, cambioPestana + dt * 4.5f);
        float t = Util.getMillis() / 1000.0f;

        ItemStack visor = visor();
        boolean encendido = !visor.isEmpty() && VisorDatos.encendido(visor);
        float carga = visor.isEmpty() ? 0f
                : EnergiaItem.fraccion(visor, GafasEstelaresItem.capacidadDe(visor));
        boolean funciona = encendido && carga > 0f;
        int energia = visor.isEmpty() ? 0 : EnergiaItem.energia(visor);
        // Carga y FE mostrados: toman el valor real en el primer fotograma y luego lo siguen con inercia.
        cargaMostrada = cargaMostrada < 0f ? carga
                : cargaMostrada + (carga - cargaMostrada) * Math.min(1f, dt * 6f);
        fe = fe < 0f ? energia : fe + (energia - fe) * Math.min(1f, dt * 8f);

        // Las ranuras de los zócalos sólo se muestran en la pestaña Módulos.
        menu.zocalosVisibles = pestana == 0;

        // Todo el visor se dibuja a doble resolución.
        int mxf = mx * 2, myf = my * 2;
        ChasisFino.enFino(g, () -> {
            ChasisFino.marco(g, 0, 0, ANCHO * 2, ALTO * 2);

            pantalla(g, t);
            ChasisFino.franjaDeAviso(g, 4, 321, 596, 335);

            ChasisFino.chapa(g, 5, 335, 595, 507);
            inventario(g, visor, encendido, funciona, t);
            cabecera(g, visor, encendido, funciona, mxf, myf, t);
            pestanas(g, mxf, myf);

            // Los paneles aparecen bajo un velo al abrir la pantalla y al cambiar de pestaña.
            float entra = EntradaDePantalla.progreso(entrada.tiempo(), 0.05f, 0.5f);
            if (pestana == 1) {
                panel(g, LX0, PY0, LX1, PY1, t);
                panel(g, CX0, PY0, RX1, PY1, t);
                listaPantalla(g, mxf, myf);
                vistaPrevia(g, t, mxf, myf);
                EntradaDePantalla.velo(g, Math.min(entra, cambioPestana), LX0, PY0, RX1, PY1);
            } else if (pestana == 2) {
                panel(g, LX0, PY0, RX1, PY1, t);
                ajustes(g, mxf, myf);
                EntradaDePantalla.velo(g, Math.min(entra, cambioPestana), LX0, PY0, RX1, PY1);
            } else {
                panel(g, LX0, PY0, LX1, PY1, t);    // izquierdo
                panel(g, CX0, PY0, CX1, PY1, t);    // núcleo
                panel(g, RX0, PY0, RX1, PY1, t);    // derecho
                funciones(g, visor, funciona, mxf, myf);
                centro(g, visor, funciona, t);
                energia(g, visor, energia, encendido, t);
                EntradaDePantalla.velo(g, Math.min(entrada.panel(1), cambioPestana), LX0, PY0, LX1, PY1);
                EntradaDePantalla.velo(g, Math.min(entrada.panel(2), cambioPestana), CX0, PY0, CX1, PY1);
                EntradaDePantalla.velo(g, Math.min(entrada.panel(3), cambioPestana), RX0, PY0, RX1, PY1);
            }
            motas(g, t, funciona);

            ChasisFino.ranurasInventario(g, 69, 177);
            EntradaDePantalla.velo(g, entrada.panel(4), 5, 335, 595, 507);
            ChasisFino.tornillos(g, 0, 0, ANCHO * 2, ALTO * 2, 14);
        });
    }

    // ── pantalla ─────────────────────────────────────────────────────────────

    /** Fondo de la pantalla: hueco, degradado, rejilla de puntos y viñeta
     *  arriba y abajo. */
    private void pantalla(GuiGraphics g, float t) {
        ChasisFino.hueco(g, 5, 5, 595, 321);      // bisel + fondo en alta resolución
        g.fillGradient(5, 7, 595, 321, 0xFF120F0C, 0xFF050404);
        DibujoGui.lote(g, () -> {
            // Rejilla de puntos en damero de dos intensidades.
            for (int y = 16; y < 318; y += 12) {
                for (int x = 14; x < 592; x += 12) {
                    DibujoGui.rect(g, x, y, x + 2, y + 2,
                            DibujoGui.alfa(0xFFFF9A3A, (x / 12 + y / 12 & 1) == 0 ? 0x10 : 0x09));
                }
            }
            // Viñeta: oscurece los bordes superior e inferior.
            for (int k = 0; k < 8; k++) {
                int a = 40 - k * 5;
                DibujoGui.rect(g, 5, 7 + k * 2, 595, 9 + k * 2, DibujoGui.alfa(0xFF000000, a));
                DibujoGui.rect(g, 5, 319 - k * 2, 595, 321 - k * 2, DibujoGui.alfa(0xFF000000, a));
            }
        });
    }

    /** Cabecera: piloto, rótulo, nivel, estado e interruptor de encendido. */
    private void cabecera(GuiGraphics g, ItemStack visor, boolean encendido,
            boolean funciona, int mxf, int myf, float t) {
        // Piloto de estado; parpadea mientras está encendido.
        InstrumentosFinos.led(g, 26, 26, 3, !encendido ? 0xFF5A5550
                : funciona ? 0xFFFF9A3A : 0xFFFF6A5A, !encendido || Mth.sin(t * 1.6f) > -0.4f);
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.titulo"), 38, 14, 0xFFFF9A3A, 1.6f);
        TextoFino.dibujar(g, font,
                tr("gui.celestech.visor.nivel", romano(visor), menu.zocalos()),
                38, 34, 0xFF8A919B, 0.95f);

        // Regla decorativa entre el rótulo y el interruptor.
        g.fillGradient(236, 29, 410, 31, DibujoGui.alfa(0xFFFF9A3A, 0), DibujoGui.alfa(0xFFFF9A3A, 120));
        for (int x = 266; x <= 410; x += 24) g.fill(x, 26, x + 1, 34, DibujoGui.alfa(0xFFFF9A3A, 60));
        // El estado en palabras; rojo si está encendido pero sin energía.
        String texto = tr(!encendido ? "gui.celestech.visor.apagado"
                : funciona ? "gui.celestech.visor.encendido" : "gui.celestech.visor.sin_energia");
        TextoFino.derecha(g, font, texto, 490, 24,
                !encendido ? 0xFF8A919B : funciona ? 0xFFFF9A3A : 0xFFFF6A5A, 1.2f);
        interruptor(g, "encendido", SX0, SY0, SX1 - SX0, SY1 - SY0,
                encendido, encendido && !funciona,
                mxf >= SX0 && mxf < SX1 && myf >= SY0 && myf < SY1);
    }

    private void pestanas(GuiGraphics g, int mxf, int myf) {
        String[] clave = {"modulos", "pantalla", "ajustes"};
        int[] iconos = {I_MODULOS, I_PANTALLA, I_AJUSTES};
        for (int i = 0; i < 3; i++) {
            boolean activa = i == pestana;
            boolean existe = true;          // las tres pestañas existen
            boolean encima = existe && mxf >= TX0[i] && mxf < TX1[i]
                    && myf >= TY0 && myf < TY1;
            int x0 = TX0[i], x1 = TX1[i];
            if (activa) {
                chaflanadaBoton(g, x0, TY0, x1, TY1,
                        DibujoGui.mezcla(0xFF8A4A14, 0xFFFFB35C, 0.15f),
                        DibujoGui.mezcla(0xFF4A2608, 0xFFB86A20, 0.15f),
                        0xFF2E1E12, 0xFF160F0A);
                g.fill(x0 + 10, TY0 + 3, x1 - 10, TY0 + 4, DibujoGui.alfa(0xFFFFFFFF, 40));
                g.fill(x0 + 12, TY0 + 21, x1 - 12, TY0 + 22, DibujoGui.alfa(0xFFFF9A3A, 150));
            } else {
                // Más clara con el cursor encima.
                chaflanadaBoton(g, x0, TY0, x1, TY1,
                        encima ? 0xFF6A7380 : 0xFF4A515B,
                        encima ? 0xFF3A404A : 0xFF262B33,
                        0xFF171513, 0xFF0D0C0B);
            }
            icono(g, existe ? iconos[i] : I_CANDADO, x0 + 12, TY0 + 5, 1, !existe || (!activa && !encima));
            TextoFino.dibujar(g, font, tr("gui.celestech.visor.pestana." + clave[i]), x0 + 36, TY0 + 8,
                    activa ? 0xFFFFC080 : existe ? (encima ? BLANCO : 0xFFC8CDD3) : DESACTIVADO, 1.15f);
        }
    }

    /** Botón chaflanado: sombra exterior, bisel y fondo. */
    private static void chaflanadaBoton(GuiGraphics g, int x0, int y0, int x1, int y1,
            int bisArriba, int bisAbajo, int dentroArriba, int dentroAbajo) {
        ChasisFino.chaflanada(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 6, 0xFF0A0C10, 0xFF050608);
        ChasisFino.chaflanada(g, x0, y0, x1, y1, 5, bisArriba, bisAbajo);
        ChasisFino.chaflanada(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 4, dentroArriba, dentroAbajo);
    }

    private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, float t) {
        ChasisFino.chaflanada(g, x0, y0, x1, y1, 8, 0xFF4F565F, 0xFF22262D);
        ChasisFino.chaflanada(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 7, 0xFF151210, 0xFF090807);
        // Esquinas que laten despacio.
        DibujoGui.esquinasCaja(g, x0 + 6, y0 + 6, x1 - 6, y1 - 6, 9,
                DibujoGui.alfa(0xFFFF9A3A, Math.round(90 + 60 * (0.5f + 0.5f * Mth.sin(t * 1.5f)))));
    }

    private void tituloPanel(GuiGraphics g, int x0, int x1, int y0, String texto) {
        InstrumentosFinos.led(g, x0 + 16, y0 + 18, 3, 0xFFFF9A3A, true);
        TextoFino.dibujar(g, font, texto, x0 + 28, y0 + 12, 0xFFFF9A3A, 1.15f);
        g.fillGradient(x0 + 12, y0 + 29, x1 - 12, y0 + 31,
                DibujoGui.alfa(0xFFFF9A3A, 120), DibujoGui.alfa(0xFFFF9A3A, 0));
    }

    // ── pestaña Módulos: izquierdo ───────────────────────────────────────────

    /** Índices de los zócalos que llevan un chip montado. */
    private List<Integer> filasChips() {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < menu.zocalos(); i++) {
            if (menu.chip(i).getItem() instanceof ChipVisorItem) r.add(i);
        }
        return r;
    }

    /** Separación entre filas de chips: fija, sea cual sea su número. */
    private static int pasoFilas(int filas) {
        return 38;
    }

    /** Panel izquierdo: las dos funciones permanentes y un interruptor por
     *  cada chip montado. */
    private void funciones(GuiGraphics g, ItemStack visor, boolean funciona, int mxf, int myf) {
        tituloPanel(g, LX0, LX1, PY0, tr("gui.celestech.visor.funciones"));
        // Las funciones permanentes: leyenda, sin interruptor.
        fila(g, 126, I_OBJETIVO, tr("gui.celestech.visor.f.objetivo"),
                tr("gui.celestech.visor.siempre"), true, null, false, false);
        fila(g, 168, I_ASTROS, tr("gui.celestech.visor.f.astros"),
                tr("gui.celestech.visor.siempre"), true, null, false, false);
        // Separador antes de los chips.
        g.fillGradient(26, 210, 158, 211, DibujoGui.alfa(0xFFFF9A3A, 70), DibujoGui.alfa(0xFFFF9A3A, 10));
        // Una fila con interruptor por chip montado y, debajo, los zócalos libres.
        List<Integer> chips = filasChips();
        int libres = menu.zocalos() - chips.size();
        int paso = pasoFilas(chips.size());
        for (int k = 0; k < chips.size(); k++) {
            int y = FILA0 + k * paso;
            ChipVisorItem c = (ChipVisorItem) menu.chip(chips.get(k)).getItem();
            boolean on = !VisorDatos.apagados(visor).contains(c.id());
            boolean encima = mxf >= IX0 && mxf < IX1 && myf >= y + 8 && myf < y + 28;
            fila(g, y, c.id().equals("prospeccion") ? I_PROSPECCION : I_RADAR,
                    tr("visor.celestech.chip." + c.id()),
                    tr(on ? "gui.celestech.visor.chip_encendido" : "gui.celestech.visor.chip_apagado"),
                    on && funciona, "chip" + chips.get(k), on, encima);
        }
        if (libres > 0) {
            int y = FILA0 + chips.size() * paso;
            icono(g, I_MAS, 26, y + 2, 1, true);
            TextoFino.dibujar(g, font, tr("gui.celestech.visor.zocalos_libres", libres),
                    50, y + 6, DESACTIVADO, 0.95f);
        }
    }

    /** Una fila del panel izquierdo: icono, nombre y subtítulo. Con {@code clave}
     *  lleva un interruptor en la posición {@code on}; sin ella es una leyenda.
     *  {@code viva} decide si se dibuja encendida o apagada. */
    private void fila(GuiGraphics g, int y, int icono, String nombre, String sub,
            boolean viva, String clave, boolean on, boolean encima) {
        icono(g, icono, 20, y + 2, 2, !viva);
        TextoFino.ajustado(g, font, nombre, 58, y + 5, clave == null ? 106f : 68f,
                viva ? BLANCO : APAGADO, 1.0f);
        TextoFino.dibujar(g, font, sub, 58, y + 21, viva ? 0xFF8A919B : DESACTIVADO, 0.85f);
        if (clave == null) return;
        interruptor(g, clave, IX0, y + 8, IX1 - IX0, 20, on, false, encima);
    }

    // ── pestaña Módulos: núcleo central ──────────────────────────────────────

    /** Red de nodos del núcleo: puntos sobre una esfera exterior (y, en su caso,
     *  una interior) unidos a sus vecinos más cercanos. Se calcula una sola vez
     *  por nivel. */
    private record Red(float[][] nodos, int fuera, int[][] enlaces, int anillos) {}
    private static final Red[] REDES = {
        red(34, 0, 1),      // I   — una capa, un anillo
        red(52, 0, 2),      // II  — una capa más densa, dos anillos
        red(66, 22, 2),     // III — dos capas, dos anillos
    };
    private static final int NUCLEO_R = 50;

    private static Red red(int fuera, int dentro, int anillos) {
        float[][] n = new float[fuera + dentro][];
        // Golden angle in radians, π(3-√5) ≈ 2.39996. Successive points turn by this amount so the
        // spiral covers the sphere evenly.
        float oro = (float) (Math.PI * (3 - Math.sqrt(5)));
        for (int i = 0; i < fuera; i++) n[i] = punto(i, fuera, oro, 1f);
        for (int i = 0; i < dentro; i++) n[fuera + i] = punto(i, dentro, oro, 0.5f);

        List<int[]> e = new ArrayList<>();
        // The link graph is built once per level. Each node takes its 3 nearest neighbours on the
        // outer sphere, or its 2 nearest on the inner one, and drops any pair already recorded in
        // either direction. The result is an undirected edge list with no duplicates.
        for (int a = 0; a < n.length; a++) {
            // Cada nodo se enlaza sólo con los más cercanos de su misma esfera.
            int ini = a < fuera ? 0 : fuera, fin = a < fuera ? fuera : n.length;
            Integer[] vecinos = new Integer[fin - ini];
            for (int j = 0; j < vecinos.length; j++) vecinos[j] = ini + j;
            int aa = a;
            // After sorting by squared distance the node itself is at index 0 with distance 0,
            // which is why the neighbour loop starts at k = 1. It needs at least 4 nodes on the
            // outer sphere and 3 on the inner one, or vecinos[k] overflows.
            Arrays.sort(vecinos, Comparator.comparingDouble(b -> dist2(n[aa], n[b])));
            for (int k = 1; k <= (a < fuera ? 3 : 2); k++) {
                int b = vecinos[k];
                boolean repetido = false;
                // The duplicate check is linear over the edges found so far. That cost is
                // acceptable because it runs only in the static initialiser, for at most 88 nodes.
                for (int[] p : e) if ((p[0] == a && p[1] == b) || (p[0] == b && p[1] == a)) repetido = true;
                if (!repetido) e.add(new int[]{a, b});
            }
        }
        return new Red(n, fuera, e.toArray(new int[0][]), anillos);
    }

    /** Punto i de n repartidos sobre una esfera de radio {@code radio} con la
     *  espiral dorada. */
    private static float[] punto(int i, int n, float oro, float radio) {
        // y runs from just under +1 to just over -1 in n equal steps. The half offset keeps the
        // first and last points off the poles; for example, n = 34 gives y0 = 1-1/34 ≈ 0.971.
        float y = 1 - 2f * (i + 0.5f) / n;
        // This is the radius of the horizontal circle at height y on the unit sphere, scaled by
        // radio afterwards.
        float r = (float) Math.sqrt(1 - y * y);
        return new float[]{(float) Math.cos(i * oro) * r * radio, y * radio,
                (float) Math.sin(i * oro) * r * radio};
    }

    private static double dist2(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Núcleo, peana y zócalos con sus trazos hacia el núcleo. */
    private void centro(GuiGraphics g, ItemStack visor, boolean funciona, float t) {
        medio = medioDe(menu.zocalos());
        int cy = 164;   // centro del núcleo, destino de los trazos
        int nivel = visor.getItem() instanceof GafasEstelaresItem v ? v.nivel() : 1;

        // La peana, más pequeña con cuatro zócalos o más.
        int anchoPeana = menu.zocalos() >= 4 ? 112 : 160;
        // The base keeps the texture's 160:48 proportion. For example, a width of 112 gives a
        // height of 33.
        int altoPeana = anchoPeana * 48 / 160;
        g.blit(PEANA, CX - anchoPeana / 2, 264 - altoPeana / 2, anchoPeana, altoPeana, 0f, 0f,
                160, 48, 160, 48);

        // Haz de luz sobre la peana, onda que se expande y chispas que suben.
        float onda = (t * 0.35f) % 1f;
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 12; i++) {
                float k = i / 11f;
                int ancho = Math.round(16 + 30 * (1 - k));
                int y = 258 - i * 3;
                DibujoGui.rect(g, CX - ancho, y - 3, CX + ancho, y,
                        DibujoGui.alfa(0xFFFF9A3A, Math.round((3 + 9 * (1 - k)) * (funciona ? 1f : 0.35f))));
            }
            for (int k = 0; k < 40; k++) {
                double a = k * Math.PI * 2 / 40;
                // The wave grows from a radius of 14 to 76 over each cycle, flattened vertically
                // to 0.22 to look like a floor seen at an angle, and fades as it opens.
                int ox = CX + (int) Math.round(Math.cos(a) * (14 + 62 * onda));
                int oy = 264 + (int) Math.round(Math.sin(a) * (14 + 62 * onda) * 0.22);
                DibujoGui.rect(g, ox - 1, oy, ox + 1, oy + 1,
                        DibujoGui.alfa(0xFFFFC080, Math.round((1 - onda) * (funciona ? 150 : 50))));
            }
            // Chispas que suben, se estrechan hacia el centro y se desvanecen.
            if (funciona) {
                for (int k = 0; k < 14; k++) {
                    // Each spark has its own speed (from k%4) and phase (k*0.173), so they rise
                    // out of step. Fading in over the first sixth and out over the last 40 %
                    // avoids sudden appearances.
                    float p = (t * (0.1f + 0.03f * (k % 4)) + k * 0.173f) % 1f;
                    float xr = Mth.sin(k * 12.9898f) * 44
                            + Mth.sin(t * 0.9f + k) * 4;   // balanceo lateral
                    int ex = CX + Math.round(xr * (1 - p * 0.45f));
                    int ey = 262 - Math.round(p * 130);
                    float vida = Math.min(1f, Math.min(p * 6f, (1 - p) * 2.5f));
                    DibujoGui.rect(g, ex, ey, ex + 2, ey + 2,
                            DibujoGui.alfa(k % 3 == 0 ? 0xFFFFE9CC : 0xFFFFB35C, Math.round(210 * vida)));
                }
            }
        });

        // Pasada 1: trazos de cada zócalo al núcleo, con pulsos si el chip está activo.
        int[][] pos = VisorMenu.posiciones(menu.zocalos());
        for (int i = 0; i < menu.zocalos(); i++) {
            // VisorMenu positions are in interface pixels at the slot's top-left corner. Adding 8
            // centres them on a 16 px slot, and multiplying by 2 moves them to the fine canvas.
            int zx = (pos[i][0] + 8) * 2, zy = (pos[i][1] + 8) * 2;
            boolean hay = menu.chip(i).getItem() instanceof ChipVisorItem;
            boolean viva = hay && funciona && !VisorDatos.apagados(visor)
                    .contains(((ChipVisorItem) menu.chip(i).getItem()).id());

            // The connection point is on the slot side that faces the core. Slots left of CX use
            // their right edge and the others their left edge, offset by medio+2 from the slot
            // centre.
            boolean izq = zx < CX;
            int ix = izq ? zx + medio + 2 : zx - medio - 2, iy = zy;
            float dx = CX - ix, dy = cy - zy;
            float largo = (float) Math.hypot(dx, dy);
            // The stroke stops NUCLEO_R+8 px short of the core centre along the same direction, so
            // it never runs into the sphere. This assumes the slot is farther than that from (CX,
            // cy); a slot placed exactly at the centre would divide by a zero length.
            int fx = Math.round(ix + dx / largo * (largo - NUCLEO_R - 8));
            int fy = Math.round(zy + dy / largo * (largo - NUCLEO_R - 8));
            int idx = i;
            DibujoGui.lote(g, () -> {
                trazo(g, ix, iy, fx, fy, hay
                                ? (viva ? DibujoGui.alfa(0xFFFF9A3A, 190) : DibujoGui.alfa(APAGADO, 150))
                                : DibujoGui.alfa(0xFFFF9A3A, 26));
                if (viva) {
                    for (int k = 0; k < 3; k++) {
                        // The phase is offset per slot by idx*0.37 so the pulses of different
                        // slots do not move in step. Each k trails by 0.03 and is drawn smaller,
                        // which forms a comet tail.
                        float p = (t * 0.45f + idx * 0.37f - k * 0.03f) % 1f;
                        // Java's % keeps the sign of the dividend, so a negative phase (k*0.03
                        // larger than the rest) is wrapped back into 0..1 here.
                        if (p < 0) p += 1f;
                        int px = Math.round(ix + (fx - ix) * p), py = Math.round(iy + (fy - iy) * p);
                        DibujoGui.rect(g, px - 3 + k, py - 3 + k, px + 3 - k, py + 3 - k,
                                DibujoGui.alfa(k == 0 ? 0xFFFFE9CC : 0xFFFF9A3A, Math.round(255f * (1 - k * 0.3f))));
                    }
                }
            });
        }

        // Pasada 2: el núcleo, encima de los trazos.
        nucleo(g, REDES[nivel - 1], CX, cy, funciona, t);

        // Pasada 3: los zócalos, encima de todo.
        for (int i = 0; i < menu.zocalos(); i++) {
            zocalo(g, i, (pos[i][0] + 8) * 2, (pos[i][1] + 8) * 2, t);
        }
        if (menu.zocalos() <= 4) {
            TextoFino.centrado(g, font, tr("gui.celestech.visor.arrastra"),
                    CX, 298, APAGADO, 0.8f);
        }
    }

    /** Línea de 2 píxeles de grosor, punteada cada 2 píxeles. */
    private static void trazo(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // One step every 2 px, with 2 px dots, so the dots touch each other. The maximum with 1
        // avoids a division by zero when both ends coincide.
        int pasos = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2);
        for (int i = 0; i <= pasos; i++) {
            int x = x0 + (x1 - x0) * i / pasos, y = y0 + (y1 - y0) * i / pasos;
            DibujoGui.rect(g, x - 1, y - 1, x + 1, y + 1, color);
        }
    }

    /** El núcleo: la red del nivel girando sobre dos ejes con perspectiva, la
     *  capa interior en sentido contrario, pulsos por los enlaces y anillos. */
    private static void nucleo(GuiGraphics g, Red red, int cx, int cy, boolean funciona, float t) {
        float yaw = t * 0.38f, pitch = 0.38f + 0.07f * Mth.sin(t * 0.5f);
        float cosY = Mth.cos(yaw), sinY = Mth.sin(yaw);
        float cosX = Mth.cos(pitch), sinX = Mth.sin(pitch);
        // La capa interior gira al revés y más deprisa.
        float cosI = Mth.cos(-yaw * 1.7f), sinI = Mth.sin(-yaw * 1.7f);
        float[][] p = new float[red.nodos().length][];
        for (int i = 0; i < p.length; i++) {
            float[] n = red.nodos()[i];
            boolean interior = i >= red.fuera();
            float c = interior ? cosI : cosY, s = interior ? sinI : sinY;
            // First a rotation about the vertical axis by the layer's own angle (yaw, or -1.7·yaw
            // for the inner layer), then a tilt about the horizontal axis by pitch.
            float x1 = n[0] * c + n[2] * s, z1 = -n[0] * s + n[2] * c;
            float y1 = n[1] * cosX - z1 * sinX, z2 = n[1] * sinX + z1 * cosX;
            // z2 lies in [-1, 1] for the outer shell, so the factor stays between 1/1.26 ≈ 0.79
            // and 1/0.74 ≈ 1.35 and the divisor never reaches zero.
            float persp = 1f / (1f - z2 * 0.26f);       // lo de delante, más grande
            p[i] = new float[]{cx + x1 * NUCLEO_R * persp, cy + y1 * NUCLEO_R * persp,
                    (z2 + 1) / 2};
        }
        float luz = funciona ? 1f : 0.35f;

        DibujoGui.brilloSuave(g, cx, cy, NUCLEO_R - 16, 0xFFFF9A3A, Math.round(48 * luz));

        DibujoGui.lote(g, () -> {
            // Los enlaces: más luminosos cuanto más cerca.
            for (int[] e : red.enlaces()) {
                float prof = (p[e[0]][2] + p[e[1]][2]) / 2;
                trazoFino(g, Math.round(p[e[0]][0]), Math.round(p[e[0]][1]),
                        Math.round(p[e[1]][0]), Math.round(p[e[1]][1]),
                        DibujoGui.alfa(0xFFFFA24D, Math.round((22 + 105 * prof) * luz)));
            }
            // Pulsos que recorren algunos enlaces.
            if (funciona) {
                // Up to 14 pulses, and never more than a quarter of the links. The index (k*7+3)
                // mod the link count spreads them over the edge list instead of taking consecutive
                // edges.
                for (int k = 0; k < Math.min(14, red.enlaces().length / 4); k++) {
                    int[] e = red.enlaces()[(k * 7 + 3) % red.enlaces().length];
                    float f = (t * (0.35f + 0.05f * (k % 3)) + k * 0.29f) % 1f;
                    float prof = (p[e[0]][2] + p[e[1]][2]) / 2;
                    int px = Math.round(p[e[0]][0] + (p[e[1]][0] - p[e[0]][0]) * f);
                    int py = Math.round(p[e[0]][1] + (p[e[1]][1] - p[e[0]][1]) * f);
                    DibujoGui.rect(g, px - 2, py - 2, px + 2, py + 2,
                            DibujoGui.alfa(0xFFFFE9CC, Math.round(120 + 135 * prof)));
                }
            }
            // Los nodos: la profundidad decide tamaño, tono y opacidad; algunos destellan.
            for (int i = 0; i < p.length; i++) {
                float prof = p[i][2];
                // Node half-size by depth third: near nodes are 3 px, middle ones 2 px and far
                // ones 1 px.
                int r = prof > 0.66f ? 3 : prof > 0.33f ? 2 : 1;
                // A node flashes only while its own sine is above 0.86. The 2.399 offset per index
                // scatters the flashes so only a few light up at once.
                boolean viva = funciona && Mth.sin(t * 1.3f + i * 2.399f) > 0.86f;
                int color = viva ? 0xFFFFF1DD : prof > 0.5f ? 0xFFFFB35C : 0xFFE8761A;
                int x = Math.round(p[i][0]), y = Math.round(p[i][1]);
                DibujoGui.rect(g, x - r, y - r, x + r, y + r,
                        DibujoGui.alfa(color, Math.round((70 + 185 * prof) * luz)));
                if (viva) {
                    DibujoGui.rect(g, x - r - 2, y - r - 2, x + r + 2, y + r + 2,
                            DibujoGui.alfa(0xFFFF9A3A, 60));
                }
            }
            // Los anillos, con distinta inclinación y sentidos de giro opuestos;
            // la parte delantera se ve más.
            for (int a = 0; a < red.anillos(); a++) {
                float incl = a == 0 ? 1.15f : 0.55f;
                float giro = (a == 0 ? 1f : -1.3f) * t * 0.5f;
                int rr = NUCLEO_R + 12 + a * 8;
                for (int k = 0; k < 36; k++) {
                    float ang = k * (float) (Math.PI * 2) / 36 + giro;
                    float ox = Mth.cos(ang), oz = Mth.sin(ang), oy = 0;
                    // Each ring point lies on a flat circle, is tilted by incl about the X axis,
                    // and then gets the same pitch as the core so it stays aligned with the
                    // network. Only the y projection is drawn; z only brightens the front half.
                    float y1 = oy * Mth.cos(incl) - oz * Mth.sin(incl);
                    float z1 = oy * Mth.sin(incl) + oz * Mth.cos(incl);
                    float y2 = y1 * cosX - z1 * sinX;
                    float z2 = y1 * sinX + z1 * cosX;
                    float frente = (z2 + 1) / 2;
                    DibujoGui.rect(g, cx + Math.round(ox * rr) - 1, cy + Math.round(y2 * rr) - 1,
                            cx + Math.round(ox * rr) + 1, cy + Math.round(y2 * rr) + 1,
                            DibujoGui.alfa(a == 0 ? 0xFFFFC080 : 0xFFE8761A, Math.round((30 + 170 * frente) * luz)));
                }
            }
            DibujoGui.rect(g, cx - 3, cy - 3, cx + 3, cy + 3, DibujoGui.alfa(0xFFFFF1DD, Math.round(220 * luz)));
        });
    }

    /** Línea de 1 píxel para los enlaces de la red. */
    private static void trazoFino(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // One point per pixel along the longer axis, with at least one step so the line does not
        // divide by zero.
        int pasos = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
        for (int i = 0; i <= pasos; i++) {
            int x = x0 + (x1 - x0) * i / pasos, y = y0 + (y1 - y0) * i / pasos;
            DibujoGui.rect(g, x, y, x + 1, y + 1, color);
        }
    }

    /** Un zócalo: placa chaflanada con patillas, tornillos en las esquinas y su
     *  rótulo debajo. Vacío muestra una cruz que late; al montar un chip se
     *  expande un cuadro a su alrededor. */
    private void zocalo(GuiGraphics g, int i, int zx, int zy, float t) {
        ItemStack chip = menu.chip(i);
        boolean hay = chip.getItem() instanceof ChipVisorItem;

        // Si cambia el chip, se anota el momento del montaje.
        String id = hay ? ((ChipVisorItem) chip.getItem()).id() : "";
        // The montage time is stamped only when the chip id in this slot changes to a non-empty
        // one. Removing a chip just resets the remembered id to "", so putting the same chip back
        // counts as a new montage and replays the 700 ms frame.
        if (!id.equals(zocaloPrevio[i])) {
            if (hay) zocaloInstalado[i] = Util.getMillis();
            zocaloPrevio[i] = id;
        }

        int x0 = zx - medio, y0 = zy - medio, x1 = zx + medio, y1 = zy + medio;
        // Integer division spreads five gaps over the span 2*(medio-6). For example, medio 22
        // gives 2*16/5 = 6, so the sixth pin lands at 10 and the last pin sits slightly short of
        // the corner screws.
        int paso = 2 * (medio - 6) / 5;         // separación entre patillas
        // Cada zócalo late con su propia fase.
        float resp = 0.5f + 0.5f * Mth.sin(t * 1.6f + i);

        if (hay) {
            DibujoGui.brilloSuave(g, zx, zy, 44, 0xFFFF9A3A, Math.round(50 + 24 * resp));
        }

        int borde = hay ? DibujoGui.mezcla(0xFF3A404A, 0xFFFF9A3A, 0.5f) : 0xFF3A404A;
        int fondo = hay ? DibujoGui.mezcla(0xFF1C2026, 0xFFFF9A3A, 0.15f) : 0xFF1C2026;
        ChasisFino.chaflanada(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 7, 0xFF0A0C10, 0xFF050608);
        ChasisFino.chaflanada(g, x0, y0, x1, y1, 6, borde, fondo);
        ChasisFino.chaflanada(g, x0 + 3, y0 + 3, x1 - 3, y1 - 3, 5, 0xFF0B0A09, 0xFF11100E);

        // Seis patillas por lado.
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 6; k++) {
                // Pins run from -(medio-6) in steps of paso. For example, medio 26 gives paso
                // 2*20/5 = 8 and offsets -20, -12, -4, 4, 12, 20, so the row is symmetric about
                // the centre.
                int d = -(medio - 6) + k * paso;
                int pin = hay ? 0xFFC8CED6 : 0xFF6C737D;
                DibujoGui.rect(g, x0 - 5, zy + d - 1, x0 + 3, zy + d + 2, pin);
                // The four pin rows are mirrored: left and right straddle the plate edges at x0
                // and x1, top and bottom at y0 and y1, so every side carries the same six offsets
                // d.
                DibujoGui.rect(g, x1 - 3, zy + d - 1, x1 + 5, zy + d + 2, pin);
                DibujoGui.rect(g, zx + d - 1, y0 - 5, zx + d + 2, y0 + 3, pin);
                DibujoGui.rect(g, zx + d - 1, y1 - 3, zx + d + 2, y1 + 5, pin);
            }
        });

        // Tornillos de cabeza ranurada en las esquinas.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int tx = zx + sx * (medio - 6), ty = zy + sy * (medio - 6);
                DibujoGui.disco(g, tx, ty, 3, 0xFF5A626C);
                DibujoGui.disco(g, tx, ty, 2, 0xFF8A919B);
                DibujoGui.rect(g, tx - 2, ty, tx + 2, ty + 1, 0xFF2A2F37);   // ranura
            }
        }

        if (!hay) {
            // Cruz que late.
            int a = Math.round(40 + 60 * resp);
            DibujoGui.lote(g, () -> {
                DibujoGui.rect(g, zx - 1, zy - medio / 3, zx + 1, zy + medio / 3, DibujoGui.alfa(0xFF8A919B, a));
                DibujoGui.rect(g, zx - medio / 3, zy - 1, zx + medio / 3, zy + 1, DibujoGui.alfa(0xFF8A919B, a));
            });
            DibujoGui.esquinasCaja(g, zx - 7 * medio / 10, zy - 7 * medio / 10,
                    zx + 7 * medio / 10, zy + 7 * medio / 10, 5,
                    DibujoGui.alfa(0xFFFF9A3A, Math.round(50 + 50 * resp)));
        } else {
            // Cuadro que se expande y se desvanece durante 700 ms tras montar el chip.
            float p = (Util.getMillis() - zocaloInstalado[i]) / 700f;
            if (p >= 0 && p < 1) {
                int r = Math.round(medio + 4 + 40 * p);
                int c = DibujoGui.alfa(0xFFFFC080, Math.round(200 * (1 - p)));
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, zx - r, zy - r, zx + r, zy - r + 2, c);
                    DibujoGui.rect(g, zx - r, zy + r - 2, zx + r, zy + r, c);
                    DibujoGui.rect(g, zx - r, zy - r, zx - r + 2, zy + r, c);
                    DibujoGui.rect(g, zx + r - 2, zy - r, zx + r, zy + r, c);
                });
            }
        }

        // El rótulo, reducido para no salirse del panel del núcleo.
        String rotulo = hay ? tr("visor.celestech.chip." + id) : tr("gui.celestech.visor.libre");
        // The label scale is capped at 0.8 and otherwise shrunk so the text half-width stays 10 px
        // inside the nearer edge of the núcleo panel. For example, zx 230 gives min(52, 192)-10 =
        // 42, so a 120 px wide label gets scale 84/120 = 0.7.
        float esc = Math.min(0.8f, (float) (2 * (Math.min(zx - CX0, CX1 - zx) - 10)) / font.width(rotulo));
        // The background plate is half the scaled text width plus 6 px of padding on each side.
        int ancho = Math.round(font.width(rotulo) * esc) / 2 + 6;
        ChasisFino.chaflanada(g, zx - ancho, y1 + 7, zx + ancho, y1 + 19, 3, 0xFF0C0B0A, 0xFF070606);
        TextoFino.centrado(g, font, rotulo, zx, y1 + 10, hay ? 0xFFFF9A3A : DESACTIVADO, esc);
    }

    // ── pestaña Módulos: derecho ─────────────────────────────────────────────

    private void energia(GuiGraphics g, ItemStack visor, int energia, boolean encendido, float t) {
        tituloPanel(g, RX0, RX1, PY0, tr("gui.celestech.visor.energia"));
        int cx = 508, cy = 172, r = 42, segmentos = 60;
        float llenos = cargaMostrada * segmentos;
        // Rojo por debajo del 25 %.
        int color = cargaMostrada < 0.25f ? 0xFFFF6A5A : 0xFFFF9A3A;
        DibujoGui.lote(g, () -> {
            for (int s = 0; s < segmentos; s++) {
                // Cada segmento del aro: puntos de radio r-5 a r+5 en saltos de 2.
                double a = Math.toRadians(s * 360.0 / segmentos - 90);
                // The 0.001 tolerance counts a segment as full when the charge lands exactly on
                // its edge despite float error. For example, a charge of 0.5 with 60 segments
                // fills segments 0..29.
                boolean lleno = s + 1 <= llenos + 0.001f;
                // El último segmento lleno se resalta.
                boolean cabeza = lleno && (s + 1 > llenos - 1f);
                int c = lleno ? cabeza ? 0xFFFFE9CC : color : RAIL;
                for (int rr = r - 5; rr <= r + 5; rr += 2) {
                    int px = cx + (int) Math.round(Math.cos(a) * rr);
                    int py = cy + (int) Math.round(Math.sin(a) * rr);
                    DibujoGui.rect(g, px - 1, py - 1, px + 2, py + 2, c);
                }
            }
            for (int k = 0; k < 12; k++) {
                double a = Math.toRadians(k * 30 - 90);
                int px = cx + (int) Math.round(Math.cos(a) * (r + 10));
                int py = cy + (int) Math.round(Math.sin(a) * (r + 10));
                DibujoGui.rect(g, px - 1, py - 1, px + 1, py + 1, DibujoGui.alfa(0xFF8A919B, k % 3 == 0 ? 170 : 80));
            }
        });

        // Brillo que late en la punta de la carga.
        if (llenos > 0.5f && llenos < segmentos) {
            double a = Math.toRadians(llenos * 360.0 / segmentos - 90);
            int px = cx + (int) Math.round(Math.cos(a) * r), py = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(px - 5, py - 5, px + 6, py + 6,
                    DibujoGui.alfa(color, Math.round(46 + 26 * Mth.sin(t * 3f))));
        }
        icono(g, I_ENERGIA, cx - 8, cy - 28, 1, false);
        TextoFino.centrado(g, font, Math.round(cargaMostrada * 100) + " %", cx, cy - 6, BLANCO, 1.6f);

        String lineaFe = Numeros.miles(Math.round(fe)) + " / "
                + Numeros.miles(GafasEstelaresItem.capacidadDe(visor)) + " FE";
        TextoFino.centrado(g, font, lineaFe, cx, 228, 0xFF8A919B, 0.8f);

        g.fillGradient(442, 244, 574, 245, DibujoGui.alfa(0xFFFF9A3A, 70), DibujoGui.alfa(0xFFFF9A3A, 10));

        // With the visor off or missing, the drain shown is zero, even if VisorDatos would report
        // a value.
        int gasto = visor.isEmpty() || !encendido ? 0 : VisorDatos.gasto(visor);
        icono(g, I_ENERGIA, 442, 252, 1, false);
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.gasto"), 466, 252, APAGADO, 0.85f);
        TextoFino.dibujar(g, font, gasto + " FE/s", 466, 264, BLANCO, 1.05f);

        icono(g, I_ENCENDIDO, 442, 281, 1, false);
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.dura"), 466, 281, APAGADO, 0.85f);
        TextoFino.dibujar(g, font, gasto <= 0 ? "—"
                : tr("gui.celestech.visor.minutos", Math.max(0, Math.round((float) energia / gasto / 60f))),
                466, 293, BLANCO, 1.05f);
    }

    // ── pestaña Pantalla ─────────────────────────────────────────────────────

    /** Claves de los elementos del HUD, con el mismo índice que
     *  {@link ConfiguracionCliente#HUD_ELEMENTOS}. */
    private static final String[] ICONO_ELEMENTO = {"objetivo", "energia", "herramienta",
            "prospeccion", "radar", "avisos"};

    /** Lista de elementos del HUD, controles de escala y botón de restablecer.
     *  Un punto junto a un elemento indica que se ha movido o escalado. */
    private void listaPantalla(GuiGraphics g, int mxf, int myf) {
        tituloPanel(g, LX0, LX1, PY0, tr("gui.celestech.visor.pantalla.elementos"));
        int[] iconos = {I_OBJETIVO, I_ENERGIA, I_AJUSTES, I_PROSPECCION, I_RADAR, I_COHETE};
        // Rows use ICONO_ELEMENTO, which must keep the same order and length as
        // ConfiguracionCliente.HUD_ELEMENTOS and the iconos array, because seleccionado indexes
        // all three.
        for (int i = 0; i < ICONO_ELEMENTO.length; i++) {
            String e = ICONO_ELEMENTO[i];
            int y = LISTA_Y0 + i * LISTA_FILA;
            boolean sel = i == seleccionado;
            boolean encima = mxf >= LX0 + 10 && mxf < LX0 + 150 && myf >= y && myf < y + LISTA_FILA - 4;
            if (sel) {
                ChasisFino.chaflanada(g, LX0 + 10, y, LX0 + 150, y + LISTA_FILA - 4, 4,
                        DibujoGui.mezcla(0xFF8A4A14, 0xFFFFB35C, 0.10f),
                        DibujoGui.mezcla(0xFF4A2608, 0xFFB86A20, 0.10f));
                ChasisFino.chaflanada(g, LX0 + 12, y + 2, LX0 + 148, y + LISTA_FILA - 6, 3, 0xFF2E1E12, 0xFF160F0A);
            } else if (encima) {
                g.fill(LX0 + 10, y, LX0 + 150, y + LISTA_FILA - 4, DibujoGui.alfa(0xFFFF9A3A, 22));
            }
            icono(g, iconos[i], LX0 + 18, y + 3, 1, !sel && !encima);
            TextoFino.dibujar(g, font, tr("gui.celestech.visor.pantalla." + e), LX0 + 42, y + 7,
                    sel ? 0xFFFFC080 : encima ? BLANCO : 0xFFC8CDD3, 1.1f);
            if (HudDisposicion.cambiado(e)) {
                g.fill(LX0 + 138, y + 9, LX0 + 144, y + 15, 0xFFFF9A3A);
            }
        }
        // Escala del seleccionado.

        String sel = ICONO_ELEMENTO[seleccionado];
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.pantalla.escala"),
                LX0 + 184, 277, APAGADO, 0.9f);
        boton(g, BTN_MENOS_X0, REST_Y0, BTN_MENOS_X0 + BTN_X1, REST_Y1, mxf, myf);
        boton(g, BTN_MAS_X0, REST_Y0, BTN_MAS_X0 + BTN_X1, REST_Y1, mxf, myf);
        DibujoGui.lote(g, () -> {
            // Signos menos y más, centrados en sus botones.
            int bx = BTN_MENOS_X0 + 9;                          // menos
            DibujoGui.rect(g, bx, 281, bx + 10, 283, 0xFFFFE9CC);
            int bx2 = BTN_MAS_X0 + 9;                           // más
            DibujoGui.rect(g, bx2, 281, bx2 + 10, 283, 0xFFFFE9CC);
            DibujoGui.rect(g, bx2 + 4, 275, bx2 + 6, 289, 0xFFFFE9CC);
        });
        TextoFino.centrado(g, font, Math.round(HudDisposicion.escala(sel) * 100) + " %",
                (BTN_MENOS_X0 + BTN_MAS_X0 + BTN_X1) / 2, 276, BLANCO, 1.5f);

        // Restablecer.
        boolean encimaR = mxf >= REST_X0 && mxf < REST_X1 && myf >= REST_Y0 && myf < REST_Y1;
        chaflanadaBoton(g, REST_X0, REST_Y0, REST_X1, REST_Y1,
                encimaR ? 0xFF6A7380 : 0xFF4A515B, encimaR ? 0xFF3A404A : 0xFF262B33, 0xFF171513, 0xFF0D0C0B);
        TextoFino.centrado(g, font, tr("gui.celestech.visor.pantalla.restablecer"),
                (REST_X0 + REST_X1) / 2, REST_Y0 + 6,
                HudDisposicion.cambiado(sel) ? (encimaR ? BLANCO : 0xFFC8CDD3) : DESACTIVADO, 1.0f);
    }

    private static void boton(GuiGraphics g, int x0, int y0, int x1, int y1, int mxf, int myf) {
        boolean encima = mxf >= x0 && mxf < x1 && myf >= y0 && myf < y1;
        chaflanadaBoton(g, x0, y0, x1, y1, encima ? 0xFF6A7380 : 0xFF4A515B, encima ? 0xFF3A404A : 0xFF262B33, 0xFF171513, 0xFF0D0C0B);
    }

    /** Vista previa: un lienzo con la proporción de la ventana y un esquema de
     *  cada elemento del HUD en su sitio; el seleccionado se dibuja encima. */
    private void vistaPrevia(GuiGraphics g, float t, int mxf, int myf) {
        tituloPanel(g, CX0, RX1, PY0, tr("gui.celestech.visor.pantalla.titulo"));
        float[] v = vista();
        int x0 = Math.round(v[0]), y0 = Math.round(v[1]), x1 = Math.round(v[2]), y1 = Math.round(v[3]);
        float k = v[4];

        // Marco, cielo y suelo separados por un horizonte.
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF3A404A);
        g.fillGradient(x0, y0, x1, y1, 0xFF1A1613, 0xFF0B0A09);
        // The horizon sits at 52 % of the canvas height and only serves as a decorative reference.
        int horizonte = y0 + Math.round((y1 - y0) * 0.52f);
        g.fillGradient(x0, horizonte, x1, y1, 0xFF14110E, 0xFF070605);
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, horizonte, x1, horizonte + 1, DibujoGui.alfa(0xFFFF9A3A, 40));
            // Guías en tercios.
            for (int c = 1; c < 3; c++) {
                DibujoGui.rect(g, x0 + (x1 - x0) * c / 3, y0, x0 + (x1 - x0) * c / 3 + 1, y1, DibujoGui.alfa(0xFFFFFFFF, 10));
                DibujoGui.rect(g, x0, y0 + (y1 - y0) * c / 3, x1, y0 + (y1 - y0) * c / 3 + 1, DibujoGui.alfa(0xFFFFFFFF, 10));
            }
            // Cruz del centro.
            int cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
            DibujoGui.rect(g, cx - 5, cy, cx + 6, cy + 1, DibujoGui.alfa(0xFFFFFFFF, 110));
            DibujoGui.rect(g, cx, cy - 5, cx + 1, cy + 6, DibujoGui.alfa(0xFFFFFFFF, 110));
            // Franja inferior centrada, a escala del lienzo.
            int bw = Math.round(364 * k), bh = Math.round(44 * k);
            int bx = cx - bw / 2;
            DibujoGui.rect(g, bx, y1 - bh - 1, bx + bw, y1 - 1, DibujoGui.alfa(0xFFFFFFFF, 26));
        });
        // Dos pasadas para que el seleccionado quede encima.
        for (int pasada = 0; pasada < 2; pasada++) {
            for (int i = 0; i < ICONO_ELEMENTO.length; i++) {
                boolean sel = i == seleccionado;
                // In the first pass everything except the selected element is drawn, and in the
                // second pass only the selected one, so it always appears on top.
                if (sel != (pasada == 1)) continue;
                float[] c = cajaDe(i);
                int ex0 = Math.round(v[0] + c[0] * k), ey0 = Math.round(v[1] + c[1] * k);
                int ex1 = Math.round(v[0] + c[2] * k), ey1 = Math.round(v[1] + c[3] * k);
                elementoPrevio(g, ICONO_ELEMENTO[i], ex0, ey0, ex1, ey1, sel, t, mxf, myf);
            }
        }
        TextoFino.centrado(g, font, tr("gui.celestech.visor.pantalla.ayuda"),
                (CX0 + RX1) / 2, 299, APAGADO, 0.75f);
    }

    /** Esquema de un elemento del HUD en su caja de la vista previa, con su
     *  nombre encima (o dentro, si no cabe arriba) y esquinas si está
     *  seleccionado. */
    private void elementoPrevio(GuiGraphics g, String e, int x0, int y0, int x1, int y1,
            boolean sel, float t, int mxf, int myf) {
        boolean encima = mxf >= x0 && mxf < x1 && myf >= y0 && myf < y1;
        int luz = sel ? Math.round(150 + 60 * Mth.sin(t * 3f)) : encima ? 150 : 90;
        int borde = sel ? 0xFFFF9A3A : encima ? 0xFFFFC080 : 0xFF8A919B;

        switch (e) {
            case "objetivo" -> {
                placaPrevia(g, x0, y0, x1, y1, sel, luz, borde);
                int w = x1 - x0, h = y1 - y0;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, x0 + w / 14, y0 + h / 6, x0 + 28 * w / 100, y1 - h / 6,
                            DibujoGui.alfa(borde, 40));
                    DibujoGui.rect(g, x0 + 36 * w / 100, y0 + 22 * h / 100, x1 - w / 12, y0 + 38 * h / 100,
                            DibujoGui.alfa(borde, luz + 60));
                    DibujoGui.rect(g, x0 + 36 * w / 100, y0 + 62 * h / 100, x1 - w / 12, y0 + 78 * h / 100,
                            DibujoGui.alfa(0xFFFF6A5A, luz + 60));
                });
            }
            case "energia" -> {
                placaPrevia(g, x0, y0, x1, y1, sel, luz, borde);
                int r = Math.max(3, (y1 - y0) * 32 / 100), cx = x0 + (y1 - y0) / 2 + 3, cy = (y0 + y1) / 2;
                DibujoGui.anillo(g, cx, cy, r, DibujoGui.alfa(borde, luz + 60), 1);
                DibujoGui.lote(g, () -> DibujoGui.rect(g, cx + r + 6, cy - 2,
                        Math.min(x1 - 4, cx + r + 6 + (x1 - x0) / 3), cy + 2, DibujoGui.alfa(borde, luz + 40)));
            }
            case "herramienta" -> {
                placaPrevia(g, x0, y0, x1, y1, sel, luz, borde);
                int w = x1 - x0, h = y1 - y0;
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, x0 + w / 14, y0 + h / 5, x0 + 27 * w / 100, y1 - h / 5, DibujoGui.alfa(borde, 50));
                    DibujoGui.rect(g, x0 + 36 * w / 100, y0 + 30 * h / 100, x1 - w / 12, y0 + 46 * h / 100, DibujoGui.alfa(borde, luz + 60));
                    DibujoGui.rect(g, x0 + 36 * w / 100, y0 + 62 * h / 100, x0 + 70 * w / 100, y0 + 72 * h / 100, DibujoGui.alfa(0xFF8A919B, luz));
                });
            }
            case "prospeccion" -> {
                placaPrevia(g, x0, y0, x1, y1, sel, luz, borde);
                int w = x1 - x0, h = y1 - y0;
                // Los colores son los mismos que usa el HUD de prospección.
                int[] colores = HudProspeccion.COLORES;
                for (int k = 0; k < 3; k++) {
                    int yy = y0 + h * (18 + k * 26) / 100;
                    int cc = colores[k];
                    DibujoGui.lote(g, () -> {
                        DibujoGui.rect(g, x0 + w / 12, yy, x0 + w / 12 + 4, yy + 4, DibujoGui.alfa(cc, 220));
                        DibujoGui.rect(g, x0 + w * 28 / 100, yy,
                                x0 + w * (50 + (int) (Math.abs(Math.sin(cc)) * 30)) / 100, yy + 3,
                                DibujoGui.alfa(0xFF8A919B, luz + 20));
                    });
                }
            }
            case "radar" -> {
                int cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
                int r = Math.max(4, Math.min(x1 - x0, y1 - y0) * 40 / 100);
                // El radar es un disco, sin placa.
                DibujoGui.disco(g, cx, cy - 1, r, DibujoGui.alfa(sel ? 0xFFFF9A3A : 0xFF8A919B, sel ? 60 : 40));
                DibujoGui.anillo(g, cx, cy - 1, r, DibujoGui.alfa(borde, luz + 40), 1);
                DibujoGui.anillo(g, cx, cy - 1, r / 2, DibujoGui.alfa(borde, luz / 2), 1);
                DibujoGui.lote(g, () -> {
                    DibujoGui.rect(g, cx - r, cy - 1, cx + r + 1, cy, DibujoGui.alfa(borde, 60));
                    DibujoGui.rect(g, cx, cy - r - 1, cx + 1, cy + r, DibujoGui.alfa(borde, 60));
                });
            }
            default -> {
                // avisos — dos placas apiladas.
                int h = y1 - y0, mitad = Math.max(4, h * 46 / 100);
                placaPrevia(g, x0, y0, x1, y0 + mitad, sel, luz, borde);
                placaPrevia(g, x0, y0 + h * 58 / 100, x1, y1, sel, luz, borde);
            }
        }
        // El nombre encima de la caja, o dentro si se saldría por arriba del panel.
        int rotuloY = y0 - 10;
        // If there is no room above the box inside the panel, under its title, the name moves
        // inside the box.
        if (rotuloY < PY0 + 30) rotuloY = y0 + 3;
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.pantalla." + e),
                e.equals("radar") ? (float) x0 : x0 + 2f, rotuloY,
                sel ? 0xFFFFC080 : 0xFF8A919B, 0.8f);
        if (sel) {
            DibujoGui.esquinasCaja(g, x0 - 3, y0 - 3, x1 + 2, y1 + 2, 5, DibujoGui.alfa(0xFFFF9A3A, 200));
        }
    }

    /** Placa de fondo para el esquema de un elemento, más intensa si está
     *  seleccionado. */
    private static void placaPrevia(GuiGraphics g, int x0, int y0, int x1, int y1,
            boolean sel, int luz, int borde) {
        g.fillGradient(x0, y0, x1, y1, DibujoGui.alfa(sel ? 0xFFFF9A3A : 0xFF8A919B, sel ? 70 : 36), DibujoGui.alfa(0xFF0B0908, 120));
        DibujoGui.lote(g, () -> {
            DibujoGui.rect(g, x0, y0, x0 + 2, y1, DibujoGui.alfa(borde, luz + 40));
            DibujoGui.rect(g, x0, y0, x1, y0 + 1, DibujoGui.alfa(borde, luz / 2));
            DibujoGui.rect(g, x0, y1 - 1, x1, y1, DibujoGui.alfa(borde, luz / 3));
        });
    }

    // ── pestaña Ajustes ──────────────────────────────────────────────────────

    private void ajustes(GuiGraphics g, int mxf, int myf) {
        tituloPanel(g, LX0, RX1, PY0, tr("gui.celestech.visor.ajustes.titulo"));

        // Un icono por tipo de aviso, en el orden de Notificaciones.TIPOS.
        int[] iconos = {I_COHETE, I_METEORITO, I_LLENA, I_HECHO, I_DESCUBRIMIENTO};
        for (int i = 0; i < Notificaciones.TIPOS.size(); i++) {
            String tipo = Notificaciones.TIPOS.get(i);
            int y = AJ_Y0 + i * AJ_FILA;
            boolean on = ConfiguracionCliente.avisoActivo(tipo);
            boolean encima = mxf >= AJ_X0 && mxf < AJ_X1 && myf >= y && myf < y + 22;

            // Icono | título y descripción | interruptor a la derecha.
            icono(g, iconos[i], AJ_X0 - 492, y + 2, 1, !on);
            TextoFino.dibujar(g, font, tr("visor.celestech.aviso." + tipo + ".titulo"),
                    AJ_X0 - 462, y, on ? BLANCO : APAGADO, 1.1f);
            TextoFino.ajustado(g, font, tr("visor.celestech.aviso." + tipo + ".ajuste"),
                    AJ_X0 - 462, y + 14, 440f, on ? 0xFF8A919B : DESACTIVADO, 0.85f);
            interruptor(g, "aviso" + i, AJ_X0, y, AJ_X1 - AJ_X0, 20, on, false, encima);
            // The divider goes under every row except the last.
            if (i < Notificaciones.TIPOS.size() - 1) {
                g.fillGradient(AJ_X0 - 492, y + 31, 572, y + 32,
                        DibujoGui.alfa(0xFFFF9A3A, 50), DibujoGui.alfa(0xFFFF9A3A, 6));
            }
        }
    }

    // ── inventario y chasis ──────────────────────────────────────────────────

    private void inventario(GuiGraphics g, ItemStack visor, boolean encendido, boolean funciona, float t) {
        TextoFino.dibujar(g, font, tr("container.inventory"), 20, 339, 0xFFC8CDD3, 1.45f);

        // Tarjeta del visor a la derecha del inventario.
        int x0 = 482, x1 = 586, y0 = 354, y1 = 438;
        ChasisFino.chaflanada(g, x0, y0, x1, y1, 7, 0xFF3A404A, 0xFF1E2228);
        ChasisFino.chaflanada(g, x0 + 2, y0 + 2, x1 - 2, y1 - 2, 6, 0xFF14110F, 0xFF0A0908);

        InstrumentosFinos.led(g, x0 + 14, y0 + 16, 3, !encendido ? 0xFF5A5550
                : funciona ? 0xFFFF9A3A : 0xFFFF6A5A, !encendido || Mth.sin(t * 1.6f) > -0.4f);
        TextoFino.ajustado(g, font, tr("gui.celestech.visor.titulo"), x0 + 26, y0 + 11, 74f, 0xFFFF9A3A, 1.0f);
        g.fillGradient(x0 + 10, y0 + 26, x1 - 10, y0 + 28,
                DibujoGui.alfa(0xFFFF9A3A, 110), DibujoGui.alfa(0xFFFF9A3A, 0));
        // Carga: porcentaje y barra de segmentos.
        TextoFino.dibujar(g, font, tr("gui.celestech.visor.energia"), x0 + 12, y0 + 38, APAGADO, 0.85f);
        TextoFino.derecha(g, font, Math.round(cargaMostrada * 100) + " %", x1 - 12, y0 + 37, BLANCO, 1.0f);
        DibujoGui.barraSegmentos(g, x0 + 12, y0 + 52, x1 - 12, 8, 24, cargaMostrada,
                cargaMostrada < 0.25f ? 0xFFFF6A5A : 0xFFFF9A3A, 0);
        TextoFino.ajustado(g, font,
                tr("gui.celestech.visor.nivel", romano(visor), menu.zocalos()),
                x0 + 12, y0 + 68, x1 - x0 - 24, 0xFF8A919B, 0.85f);
    }

    // ── componentes ──────────────────────────────────────────────────────────

    /** Posición animada del interruptor {@code clave} hacia {@code on}
     *  (1 = encendido). Avanza según dt, no por fotograma, y empieza ya en su
     *  destino la primera vez. */
    private float desliza(String clave, boolean on) {
        // The default value is the destination itself, so a switch appears already in place the
        // first time and does not slide when the screen opens.
        float v = deslizamiento.getOrDefault(clave, on ? 1f : 0f);
        // The lever closes dt*14 of the remaining gap per frame, capped at 1; at 60 fps it moves
        // about 23 % per frame.
        v += ((on ? 1f : 0f) - v) * Math.min(1f, dt * 14f);
        // Once it is within 0.01 it snaps to the end so the value does not keep approaching
        // forever.
        if (Math.abs(v - (on ? 1f : 0f)) < 0.01f) v = on ? 1f : 0f;
        deslizamiento.put(clave, v);
        return v;
    }

    /** Interruptor deslizante: carril hundido que se ilumina hasta la palanca,
     *  que se desplaza con inercia. Con {@code aviso} se tiñe de rojo. */
    private void interruptor(GuiGraphics g, String clave, int x, int y, int w, int h,
            boolean on, boolean aviso, boolean encima) {
        float p = desliza(clave, on);            // avance por el carril, con inercia
        int acento = 0xFFFF9A3A, borde = aviso ? 0xFFFF6A5A : acento;
        // With aviso set, the switch looks lit even when it is off, so the red warning can be
        // seen.
        float vivo = Math.max(p, aviso ? 1f : 0f);
        // Cuerpo hundido; borde más vivo con el cursor encima.
        ChasisFino.chaflanada(g, x - 2, y - 2, x + w + 2, y + h + 2, 5, 0xFF0A0C10, 0xFF050608);
        ChasisFino.chaflanada(g, x, y, x + w, y + h, 4,
                DibujoGui.mezcla(0xFF4A515B, borde, 0.75f * vivo + (encima ? 0.15f : 0f)),
                DibujoGui.mezcla(0xFF262B33, borde, 0.35f * vivo + (encima ? 0.10f : 0f)));

        // Carril, iluminado desde la izquierda hasta la palanca.
        int kn = h - 10, kx = x + 5 + Math.round(p * (w - 10 - kn));
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, DibujoGui.mezcla(0xFF0C0B0A, 0xFF2A1405, vivo));
        if (p > 0.02f) {
            g.fillGradient(x + 3, y + 3, kx + kn / 2, y + h - 3,
                    DibujoGui.alfa(borde, Math.round(150 * vivo)), DibujoGui.alfa(borde, Math.round(48 * vivo)));
        }

        // La palanca.
        ChasisFino.chaflanada(g, kx - 1, y + 4, kx + kn + 1, y + h - 4, 3, 0xFF0A0C10, 0xFF050608);
        ChasisFino.chaflanada(g, kx, y + 5, kx + kn, y + h - 5, 2,
                encima ? 0xFFF4F6F8 : DibujoGui.mezcla(0xFFB4BAC2, 0xFFFFE9CC, vivo),
                DibujoGui.mezcla(0xFF6A717B, 0xFFFF9A3A, vivo * 0.8f));
        g.fill(kx + kn / 2 - 1, y + h / 2 - 1, kx + kn / 2 + 1, y + h / 2 + 1, DibujoGui.alfa(0xFF050404, 150));
    }

    private static void icono(GuiGraphics g, int n, int x, int y, int escala, boolean apagado) {
        // El tinte se restablece después para no oscurecer lo que se dibuje luego.
        float k = apagado ? 0.5f : 1; g.setColor(k, k, k, 1);
        // The atlas is 8 columns by 2 rows of 16 px, so icon n sits at column n%8 and row n/8.
        // Valid indices are 0..15.
        g.blit(ICONOS, x, y, 16 * escala, 16 * escala,
                n % 8 * 16, n / 8 * 16, 16, 16, 128, 32);
        g.setColor(1, 1, 1, 1);
    }

    /** Motas que flotan despacio por la pantalla y parpadean; más tenues con el
     *  visor sin funcionar. */
    private static void motas(GuiGraphics g, float t, boolean funciona) {
        DibujoGui.lote(g, () -> {
            for (int i = 0; i < 26; i++) {
                float vx = 0.01f + i % 5 * 0.004f, vy = 0.006f + i % 3 * 0.003f;
                // Each dot moves with its own speed on each axis, taken from i%5 and i%3. The
                // golden-ratio offsets spread the starting positions, and the modulo wraps them
                // around the screen.
                float u = (i * 0.6180339f + t * vx) % 1f, v = (i * 0.381966f + t * vy) % 1f;
                int x = 14 + Math.round(u * 572), y = 14 + Math.round(v * 300);
                float parpadeo = 0.5f + 0.5f * Mth.sin(t * (0.7f + i % 7 * 0.11f) + i);
                DibujoGui.rect(g, x, y, x + 2, y + 2,
                        DibujoGui.alfa(0xFFFFC080, Math.round((10 + 40 * parpadeo) * (funciona ? 1f : 0.5f))));
            }
        });
    }

}
