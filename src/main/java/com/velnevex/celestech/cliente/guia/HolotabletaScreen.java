package com.velnevex.celestech.cliente.guia;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.guia.misiones.AppMisiones;
import com.velnevex.celestech.cliente.guia.wiki.AppAtasco;
import com.velnevex.celestech.cliente.guia.wiki.AppWiki;
import com.velnevex.celestech.cliente.reporte.AppReporte;
import com.velnevex.celestech.generador.BloqueGenerador;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.mejoras.RegistroTelemetria;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.red.BorrarImpactoPayload;
import com.velnevex.celestech.red.PedirTelemetriaPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Holotableta. Toda la pantalla es UNA sola tableta: bisel, cámara, barra de
 * estado, pantalla del holograma y el botón de inicio inferior. Se dibuja con
 * una escala uniforme (desX/desY/escala) que se aplica tanto al 'pose' como a
 * los recortes en espacio de pantalla ({@link DibujoGui}) y a la conversión
 * del ratón, para que nada se salga por ninguna esquina al cambiar la
 * resolución de la ventana.
 */
public class HolotabletaScreen extends Screen {

    public enum App { INICIO, WIKI, PLANOS, ATLAS, METEORITOS, TELEMETRIA, MISIONES, REPORTE, ATASCO }

    /** Última app abierta: el holograma "recuerda" por donde ibas. */
    private static App ultimaApp = App.MISIONES;

    /** Último plano y astro consultados, se reabren al volver a la holotableta. */
    private static Plano ultimoPlano = Plano.FORJA;
    private static TipoAstro ultimoAstro = TipoAstro.ENANA_AMARILLA;

    private final AppWiki wiki = new AppWiki(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1);
    private final AppMisiones misiones = new AppMisiones(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1,
            id -> { wiki.abrir(id); abrir(App.WIKI); }); // desde la app, saltar a la ficha de la wiki

    private final AppAtasco atasco = new AppAtasco(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1,
            id -> { wiki.abrir(id); abrir(App.WIKI); }); // salta a su ficha de la wiki
    /** Los enlaces web pasan por la confirmación de enlaces y devuelven al holo. */
    private final AppReporte reporte = new AppReporte(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1, this::abrirEnlace);

    /** App visible. */
    private App app = ultimaApp;
    private long abierta = Util.getMillis();
    private long cambioApp = Util.getMillis();
    private float escala = 1f;

    // Coordenadas de PANTALLA donde se centra el lienzo (ANCHO×ALTO, escala).
    private float desX, desY;

    // Pestaña Meteoritos.
    private int seleccionadoImpacto = 0;

    // Cacheamos el ratón en píxeles de 'lienzo' para los atajos de JEI en keyPressed,
    // que no reciben coordenadas.
    private int ratonX, ratonY;

    // Scroll de las pestañas Meteoritos y Telemetría.
    private int scrollImpactos = 0;
    private int scrollTelemetria = 0;

    /** Última petición de telemetría al servidor (para no pedirla cada fotograma). */
    private long ultimaPeticion = 0L;
    private static final int VISIBLES = 8;

    // Pestaña Planos.
    private Plano plano = ultimoPlano;
    private float giroY = 205f;
    private float giroX = 28f;
    private float zoom = 1f;
    /** Capa suelta a aislar, o -1 = estructura entera. */
    private int capa = -1;
    /** Primer plano visible de la lista. */
    private int scrollPlanos = 0;
    private boolean separar;
    /** -1 = estructura suelta; si no, el instante en que se lanzó el montado. */
    private long montajeDesde = -1L;
    /** Última vez que se tocó el holograma: tras un rato en paz, vuelve a girar solo. */
    private long ultimoToque = 0L;
    private boolean arrastrando;
    private double arrastreX, arrastreY;

    // Pestaña Atlas: el astro del catálogo que se muestra en el holograma.
    private TipoAstro astro = ultimoAstro;

    public HolotabletaScreen() {
        super(Component.translatable("item.celestech.holotablet"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Oscurecemos el fondo directamente (sin el desenfoque por defecto).
        g.fillGradient(0, 0, this.width, this.height, 0x60000000, 0x90000000);
    }

    /** Recalcula escala/centrado según el tamaño actual de la ventana. */
    private void ajustarEscala() {
        // The tablet takes at most 94% of the window on its tighter side, clamped to 0.5–12. For
        // example, an 854×480 window gives min(854·0.94/400, 480·0.94/240) = min(2.007, 1.88), so
        // escala is 1.88 and desX is (854 − 752) / 2 = 51.
        escala = Mth.clamp(Math.min(width * 0.94f / ANCHO, height * 0.94f / ALTO), 0.5f, 12f);
        desX = (width - ANCHO * escala) / 2f;
        desY = (height - ALTO * escala) / 2f;
    }

    /** Convierte X de ratón (píxeles del juego) a X en píxeles de 'lienzo' (0..X1). */
    private double fx(double mx) {
        // The lienzo (X1×Y1 = 800×480) is twice ANCHO×ALTO. Removing the offset and dividing by
        // escala gives half-lienzo units, and the ×2 brings them to lienzo pixels. For example,
        // with desX = 51 and escala = 1.88, a mouse X of 427 gives (376 / 1.88) · 2 = 400, the
        // centre of the lienzo.
        return (mx - desX) / escala * 2.0;
    }

    /** Convierte Y de ratón (píxeles del juego) a Y en píxeles de 'lienzo' (0..Y1). */
    private double fy(double my) {
        // Same conversion as fx on the vertical axis: 0..Y1 maps onto 0..ALTO·escala of the
        // window.
        return (my - desY) / escala * 2.0;
    }

    @Override
    public void render(GuiGraphics g, int mxv, int myv, float pt) {
        // Recomputed every frame so a window resize takes effect at once, before the mouse is
        // converted below.
        ajustarEscala();
        renderBackground(g, mxv, myv, pt);

        // Todo el render va en coordenadas de 'lienzo' (X1×Y1); la pose
        // las reescala a pantalla. Convertimos ratón y tiempo a lienzo.
        int mx = (int) fx(mxv);
        int my = (int) fy(myv);
        ratonX = mx;
        ratonY = my;
        // Seconds since the screen opened. It drives the intro bands (t < 0.35) and every looped
        // animation.
        float t = (Util.getMillis() - abierta) / 1000f;

        g.pose().pushPose();
        g.pose().translate(desX, desY, 0f);
        g.pose().scale(escala, escala, 1f);
        // Clipping rectangles work in screen space, so they must receive the same offset and scale
        // as the pose. The finally block restores the identity transform.
        DibujoGui.transformarRecortes(desX, desY, escala);

        try {
            // El chasis y el fondo se dibujan en FINO.
            ChasisFino.enFino(g, () -> marco(g));

            // Pantallas activas recortadas a la zona de trabajo.
            DibujoGui.recortar(g, AREA_X0 / 2, AREA_Y0 / 2, AREA_X1 / 2, AREA_Y1 / 2);
            // The recorte rectangle is given in half-lienzo units, hence the /2 on the AREA
            // bounds.
            ChasisFino.enFino(g, () -> fondo(g, t));
            // Las pantallas APARECEN: la vista resbala unos píxeles al entrar y
            // un velo se desvanece poco a poco, en vez de cambiar de golpe al tocar.
            float c = Mth.clamp((Util.getMillis() - cambioApp) / 280f, 0f, 1f);
            // Quadratic ease-out over 280 ms. At c = 0 the view starts 36 px to the right, at c =
            // 0.5 it is 9 px off, and at c = 1 it sits in place.
            float desliz = (1f - c) * (1f - c) * 36f;

            g.pose().pushPose();
            g.pose().translate(desliz, 0f, 0f);

            switch (app) {
                case INICIO -> inicio(g, mx, my, t);
                case WIKI -> wiki.dibujar(g, font, mx, my, pt, t);
                case PLANOS -> planos(g, mx, my, pt, t);
                case ATLAS -> atlas(g, mx, my, pt, t);
                case METEORITOS -> meteoritos(g, mx, my, t);
                case TELEMETRIA -> telemetria(g, mx, my, t);
                case MISIONES -> misiones.dibujar(g, font, mx, my, t);
                case REPORTE -> reporte.dibujar(g, font, mx, my, t);
                case ATASCO -> atasco.dibujar(g, font, mx, my, t);
            }
            // Pops only the slide, so the status bar, veil and scanlines below stay fixed while
            // the app content moves.
            g.pose().popPose();

            ChasisFino.enFino(g, () -> {
                barraEstado(g, mx, my);
                // Velo que se desvanece al cambiar de app.
                if (c < 1f) {
                    // The veil alpha goes from 90 down to 0 as c reaches 1. It is only drawn while
                    // the transition is running.
                    g.fill(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1, ((int) (90f * (1f - c)) << 24) | 0x2A1608);
                }
                // Rejilla de barrido del holograma sobre toda la zona de trabajo.
                DibujoGui.lote(g, () -> {
                for (int y = AREA_Y0; y < AREA_Y1; y += 4)
                    DibujoGui.rect(g, AREA_X0, y, AREA_X1, y + 1, 0x06FFFFFF);
                });

                // Intro del holograma: las bandas de trazado se cierran al arrancar.
                if (t < 0.35f) {
                    // u runs from 0 to 1 over the first 0.35 s. Each black band covers half the
                    // work area times (1 − u), so at u = 0 the screen is fully black and at u = 1
                    // nothing is covered.
                    float u = t / 0.35f;
                    int h = (int) (((AREA_Y1 - AREA_Y0) / 2) * (1f - u));
                    g.fill(AREA_X0, AREA_Y0, AREA_X1, AREA_Y0 + h, 0xFF000000);
                    g.fill(AREA_X0, AREA_Y1 - h, AREA_X1, AREA_Y1, 0xFF000000);
                    g.fill(AREA_X0, AREA_Y0 + h - 2, AREA_X1, AREA_Y0 + h, 0xC0FFB35C);
                }
            });

            // Released while the clip transform is still active, since it must match the recortar
            // call above.
            DibujoGui.soltarRecorte(g);
        } finally {
            // Restablece la transformación de los recortes aunque algo lance.
            DibujoGui.transformarRecortes(0f, 0f, 1f);
        }
        // Pops the tablet pose only after the clip transform has been reset in the finally block.
        g.pose().popPose();

        // Tooltip ENCIMA (fuera de pose, z alta) para que no lo tapen los otros
        // elementos de la pantalla.
        if (app == App.MISIONES) {
            // The tooltip uses raw window coordinates (mxv, myv), not lienzo coordinates, because
            // it is drawn outside the tablet pose.
            ItemStack bajo = misiones.objetoBajo(mxv, myv);
            if (!bajo.isEmpty()) {
                g.pose().pushPose();
                // The z offset of 400 lifts the tooltip above items rendered inside the tablet.
                g.pose().translate(0f, 0f, 400f);
                g.renderTooltip(font, bajo, mxv, myv);
                g.pose().popPose();
            }
        }
    }

    // --- Marco de la tableta (coordenadas de LIENZO; la pose lo escala a pantalla). ---

    private void marco(GuiGraphics g) {
        // Sombra/halo del bisel contra el mundo.
        redondo(g, -2, -2, X1 + 2, Y1 + 2, 14, BORDE);
        // Drawn 2 px inside the BORDE pass, so only a 2 px rim of BORDE shows around the bezel.
        redondo(g, 0, 0, X1, Y1, 14, BISEL);
        // Filos de luz por los bordes superior e inferior.
        g.fill(14, 0, X1 - 14, 2, 0xFF4A5059);
        g.fill(14, Y1 - 2, X1 - 14, Y1, 0xFF0B0C0E);

        // Cámara (solo estética).
        int cx = X1 / 2;
        DibujoGui.disco(g, cx, 10, 3, 0xFF0A0B0D);
        g.fill(cx - 1, 8, cx + 1, 10, 0xFF2E3A48);

        // Botón de inicio bajo la pantalla.
        g.fill(cx - 28, Y1 - 16, cx + 28, Y1 - 12, app == App.INICIO ? 0xFF4A5059 : 0xFF6A717B);

        // Pantalla en negro bajo el holograma.
        g.fill(AREA_X0 - 2, AREA_Y0 - 2, AREA_X1 + 2, AREA_Y1 + 2, 0xFF000000);
    }

    // --- Fondo del holograma: gradiente oscuro + estrellas. ---

    private void fondo(GuiGraphics g, float t) {
        // The gradient fills the whole work area. The stars below start 24 px lower so they stay
        // out from under the status bar.
        g.fillGradient(AREA_X0, AREA_Y0, AREA_X1, AREA_Y1, 0xFF0A0D12, PANTALLA);

        // Estrellas titilando (semilla fija: siempre en el mismo sitio).
        Random r = new Random(7L);
        DibujoGui.lote(g, () -> {
        for (int i = 0; i < 90; i++) {
            int x = AREA_X0 + r.nextInt(AREA_X1 - AREA_X0);
            int y = AREA_Y0 + 24 + r.nextInt(AREA_Y1 - AREA_Y0 - 24);
            // b stays within 0.3..1.0, so the alpha a ranges from 58 to 100.
            float b = 0.3f + 0.7f * (0.5f + 0.5f * Mth.sin(t * (0.6f + r.nextFloat()) + i));
            int a = (int) (40 + 60 * b);
            DibujoGui.rect(g, x, y, x + 2, y + 2, (a << 24) | 0x00FFE8D0);
        }
        });
    }

    // --- Barra de estado del holograma: botón atrás + título + reloj in-game. ---

    private void barraEstado(GuiGraphics g, int mx, int my) {
        g.fill(AREA_X0, AREA_Y0, AREA_X1, AREA_Y0 + 24, 0xE0101317);
        g.fill(AREA_X0, AREA_Y0 + 24, AREA_X1, AREA_Y0 + 26, 0x60FF8A1F);

        // Botón "atrás" ( ‹ ) salvo en Inicio.
        boolean atras = app != App.INICIO;
        if (atras) {
            // This hit box must match the back-button test in mouseClicked.
            boolean sobre = dentro(mx, my, AREA_X0, AREA_Y0, AREA_X0 + 28, AREA_Y0 + 24);
            texto(g, "‹", AREA_X0 + 8, AREA_Y0 + 3, sobre ? AMBAR : NARANJA, 2f);
        }

        String titulo = switch (app) {
            case INICIO -> tr("titulo.inicio");
            case WIKI -> tr("titulo.wiki");
            case PLANOS -> tr("titulo.planos");
            case ATLAS -> tr("titulo.atlas");
            case METEORITOS -> trm("titulo");
            case TELEMETRIA -> trt("titulo");
            case MISIONES -> tr("titulo.misiones");
            case REPORTE -> tr("reporte.titulo");
            case ATASCO -> tr("titulo.atasco");
        };
        texto(g, titulo, AREA_X0 + (atras ? 28 : 10), AREA_Y0 + 7, AMBAR, 1.5f);

        // Reloj del mundo.
        long dia = minecraft.level == null ? 0 : (minecraft.level.getDayTime() + 6000L) % 24000L;
        String hora = String.format(Locale.ROOT, "%02d:%02d", dia / 1000L, (dia % 1000L) * 60L / 1000L);
        int bx = AREA_X1 - 44; // marco de la batería
        g.fill(bx, AREA_Y0 + 6, bx + 28, AREA_Y0 + 18, 0xFF6A717B);
        g.fill(bx + 2, AREA_Y0 + 8, bx + 26, AREA_Y0 + 16, 0xFF101317);
        // The green fill always stops 4 px short of the frame, so the battery always looks the
        // same.
        g.fill(bx + 2, AREA_Y0 + 8, bx + 22, AREA_Y0 + 16, 0xFF8FE3A8);
        g.fill(bx + 28, AREA_Y0 + 10, bx + 30, AREA_Y0 + 14, 0xFF6A717B);
        textoDerecha(g, hora, AREA_X1 - 54, AREA_Y0 + 7, TEXTO, 1.5f);
    }

    // --- Helpers de zona de trabajo. ---

    private static final int ANCHO = 400, ALTO = 240;
    private static final int BISEL = 0xFF15171B;
    private static final int BORDE = 0xFF3A3F47;
    private static final int PANTALLA = 0xFF07090C;
    private static final int NARANJA = 0xFFFF9A3A;
    private static final int AMBAR = 0xFFFFD27A;
    private static final int TEXTO = 0xFFC8CDD3;
    private static final int GRIS = 0xFF8A919B;

    /** Tamaño del lienzo en el que se dibuja la tableta. */
    private static final int X1 = 800, Y1 = 480;
    /** Zona de trabajo (pantalla) que usan las vistas, en píxeles de lienzo. */
    private static final int AREA_X0 = 20, AREA_Y0 = 20, AREA_X1 = 780, AREA_Y1 = 452;

    // --- Pestaña Inicio: cuadrícula de iconos. ---

    private record Icono(App app, String nombre, int x, int y) {}

    /**
     * This list is rebuilt on every call. Both drawing and click handling must use it, so that the
     * icon positions they see always agree.
     */
    private List<Icono> iconos() {
        int cx = X1 / 2;
        List<Icono> l = new ArrayList<>();
        // Reporte va al final y solo aparece si está activado en la configuración.
        App[] orden = { App.MISIONES, App.WIKI, App.PLANOS, App.ATLAS, App.METEORITOS, App.TELEMETRIA, App.ATASCO, App.REPORTE };
        boolean reportes = ConfiguracionCliente.reportesActivos();
        // When reports are disabled, the last entry of orden (REPORTE) is left out. REPORTE must
        // therefore stay last in the array.
        int n = reportes ? orden.length : orden.length - 1;
        // Cuadrícula de hasta 4 columnas; cada fila se CENTRA, también la
        // incompleta, en vez de dejarla descolgada a la izquierda (7 → 4+3).
        int columnas = 4, pasoX = 130, pasoY = 118, yPrimera = 132;
        for (int i = 0; i < n; i++) {
            App a = orden[i];
            int fila = i / columnas;
            // Every row holds 4 icons except possibly the last. With 7 icons, fila 1 gets min(4, 7
            // − 4) = 3.
            int enFila = Math.min(columnas, n - fila * columnas); // iconos en esta fila
            // La fila se centra sola: ancho de fila → margen hasta el x0 de la rejilla.
            int x0 = cx - (enFila * pasoX - 50) / 2;
            String nombre = switch (a) {
                case METEORITOS -> trm("icono");
                case TELEMETRIA -> trt("icono");
                case REPORTE -> tr("reporte.icono");
                default -> tr("icono." + a.name().toLowerCase(Locale.ROOT));
            };
            l.add(new Icono(a, nombre, x0 + (i % columnas) * pasoX, yPrimera + fila * pasoY));
        }
        return l;
    }

    private void inicio(GuiGraphics g, int mx, int my, float t) {
        ChasisFino.enFino(g, () -> {
        int cx = X1 / 2;

        // Hora grande con halo y lema debajo.
        DibujoGui.brilloSuave(g, cx, 112, 80, 0xFFFF8A1F, 40);
        long dia = minecraft.level == null ? 0 : (minecraft.level.getDayTime() + 6000L) % 24000L;
        String hora = String.format(Locale.ROOT, "%02d:%02d", dia / 1000L, (dia % 1000L) * 60L / 1000L);
        textoCentro(g, hora, cx, 64, 0xFFFFF2E0, 4.4f);
        textoCentro(g, tr("inicio.lema"), cx, 110, GRIS, 1.2f);

        for (Icono i : iconos()) {
            // Icons are 80×80. mouseClicked uses the same box.
            boolean sobre = dentro(mx, my, i.x(), i.y(), i.x() + 80, i.y() + 80);
            // Squircle con borde, glifo y nombre debajo.
            redondo(g, i.x(), i.y(), i.x() + 80, i.y() + 80, 12, sobre ? 0xFF2A2116 : 0xFF161A20);
            redondo(g, i.x() + 2, i.y() + 2, i.x() + 78, i.y() + 78, 10, sobre ? 0xFF3A2A18 : 0xFF1E232A);
            glifo(g, i.app(), i.x() + 40, i.y() + 40, t, sobre);
            textoCentro(g, i.nombre(), i.x() + 40, i.y() + 90, sobre ? AMBAR : TEXTO, 1.5f);
        }
        });
    }

    /** Glifo de cada app, hecho solo con primitivas de {@link DibujoGui}. */
    private void glifo(GuiGraphics g, App a, int cx, int cy, float t, boolean sobre) {
        int c = sobre ? 0xFFFFC24D : NARANJA;
        switch (a) {
            case WIKI -> {
                // Libro abierto: dos páginas.
                g.fill(cx - 22, cy - 16, cx - 2, cy + 18, DibujoGui.alfa(c, 70));
                g.fill(cx + 2, cy - 16, cx + 22, cy + 18, DibujoGui.alfa(c, 70));
                g.fill(cx - 1, cy - 18, cx + 1, cy + 20, c);
                for (int k = 0; k < 4; k++) {
                    g.fill(cx - 18, cy - 10 + k * 7, cx - 6, cy - 9 + k * 7, c);
                    g.fill(cx + 6, cy - 10 + k * 7, cx + 18, cy - 9 + k * 7, c);
                }
            }
            case PLANOS -> {
                // Planta isométrica: tres capas apiladas, la de arriba completa.
                for (int k = 0; k < 3; k++) {
                    int y = cy + 12 - k * 12;
                    DibujoGui.linea(g, cx - 20, y, cx, y + 10, c);
                    DibujoGui.linea(g, cx, y + 10, cx + 20, y, c);
                    DibujoGui.linea(g, cx - 20, y, cx, y - 10, k == 2 ? c : DibujoGui.alfa(c, 90));
                    DibujoGui.linea(g, cx, y - 10, cx + 20, y, k == 2 ? c : DibujoGui.alfa(c, 90));
                }
            }
            case ATLAS -> {
                // Halo + núcleo + órbita con un satélite girando.
                DibujoGui.brilloSuave(g, cx, cy, 24, c, 120);
                DibujoGui.disco(g, cx, cy, 8, 0xFFFFF2E0);
                DibujoGui.anillo(g, cx, cy, 20, DibujoGui.alfa(c, 160), 2);
                float a1 = t * 1.5f;
                DibujoGui.disco(g, cx + (int) (20 * Mth.cos(a1)), cy + (int) (20 * Mth.sin(a1)), 2, c);
            }
            case METEORITOS -> {
                // Estela de caída + disco del impacto.
                DibujoGui.linea(g, cx - 16, cy - 16, cx + 8, cy + 8, c);
                DibujoGui.linea(g, cx - 12, cy - 20, cx + 12, cy + 4, DibujoGui.alfa(c, 160));
                DibujoGui.disco(g, cx + 10, cy + 10, 6, 0xFFFFF2E0);
                DibujoGui.anillo(g, cx + 10, cy + 10, 12, c, 1);
            }
            case TELEMETRIA -> {
                // Antena: mástil, emisor, dos ondas fijas y un pulso que se expande.
                g.fill(cx - 2, cy - 2, cx + 2, cy + 22, c);
                DibujoGui.disco(g, cx, cy - 8, 5, 0xFFFFF2E0);
                for (int k = 1; k <= 2; k++)
                    DibujoGui.anillo(g, cx, cy - 8, 6 + k * 8, DibujoGui.alfa(c, 210 - k * 55), 2);
                float p = (t * 0.8f) % 1f;
                DibujoGui.anillo(g, cx, cy - 8, 8 + (int) (16 * p), DibujoGui.alfa(c, (int) (180 * (1f - p))), 2);
            }
            case MISIONES -> {
                // Nodo de origen con ramas hacia dos objetivos.
                DibujoGui.linea(g, cx - 14, cy, cx + 2, cy - 12, c);
                DibujoGui.linea(g, cx - 14, cy, cx + 2, cy + 12, DibujoGui.alfa(c, 120));
                g.fill(cx - 24, cy - 6, cx - 12, cy + 6, c);
                g.fill(cx - 21, cy - 3, cx - 15, cy + 3, 0xFF1E232A);
                g.fill(cx + 2, cy - 18, cx + 14, cy - 6, DibujoGui.alfa(c, 200));
                g.fill(cx + 2, cy + 6, cx + 14, cy + 18, DibujoGui.alfa(c, 90));
                DibujoGui.linea(g, cx + 14, cy - 12, cx + 24, cy - 12, DibujoGui.alfa(c, 120));
                g.fill(cx + 24, cy - 16, cx + 30, cy - 8, DibujoGui.alfa(c, 70));
            }
            case REPORTE -> {
                // Triángulo de aviso con signo de exclamación.
                DibujoGui.linea(g, cx, cy - 20, cx - 22, cy + 18, c);
                DibujoGui.linea(g, cx, cy - 20, cx + 22, cy + 18, c);
                g.fill(cx - 22, cy + 18, cx + 23, cy + 20, c);
                g.fill(cx - 2, cy - 8, cx + 2, cy + 6, 0xFFFFF2E0);
                g.fill(cx - 2, cy + 10, cx + 2, cy + 14, 0xFFFFF2E0);
                DibujoGui.brilloSuave(g, cx, cy, 22, c, 40);
            }
            case ATASCO -> {
                // Un "?" dentro de un aro.
                DibujoGui.anillo(g, cx, cy, 24, c, 2);
                DibujoGui.brilloSuave(g, cx, cy, 24, c, 40);
                textoCentro(g, "?", cx, cy - 13, 0xFFFFF2E0, 3.6f);
            }
        }
    }

    // --- Pestaña Planos: esquemáticos 3D + lista, botonera y materiales. ---

    private int filasVisibles() {
        // Shared by the drawing, the click handling and the JEI lookup in keyPressed. Rows are 36
        // px tall and start at y = 52.
        return 10; // filas de 36 px en la lista, desde y=52
    }

    private int[] vista() {
        // Bounds of the 3D view in lienzo pixels as {x0, y0, x1, y1}. The buttons are laid out 8
        // px below v[3].
        return new int[] { 240, 52, 772, 316 };
    }

    private void planos(GuiGraphics g, int mx, int my, float pt, float t) {
        int[] v = vista();

        Plano[] todos = Plano.values();
        int visibles = filasVisibles();
        // The scroll is clamped here on every frame, because mouseScrolled only limits it from
        // below.
        scrollPlanos = Mth.clamp(scrollPlanos, 0, Math.max(0, todos.length - visibles));

        // --- Lista de planos, con scroll y barra lateral. ---
        ChasisFino.enFino(g, () -> {
        int y = 52;
        for (int i = scrollPlanos; i < todos.length && i < scrollPlanos + visibles; i++) {
            Plano p = todos[i];
            boolean sel = p == plano;
            boolean sobre = dentro(mx, my, 26, y, 228, y + 36 - 2);
            if (sel || sobre) g.fill(26, y, 228, y + 36 - 2, sel ? 0x50FF8A1F : 0x20FFFFFF);
            if (sel) g.fill(26, y, 28, y + 36 - 2, NARANJA); // marca de selección
            item(g, new ItemStack(p.controlador()), 34, y + 1, 1.9f);
            // El nombre se ajusta al ancho de la fila.
            TextoFino.ajustado(g, font, p.nombre().getString(), 74, y + 11, 148,
                    sel ? AMBAR : TEXTO, 1.4f);
            y += 36;
        }
        if (todos.length > visibles) {
            // Barra lateral de scroll.
            int by0 = 52, by1 = by0 + visibles * 36 - 2;
            int alto = Math.max(16, (by1 - by0) * visibles / todos.length);
            int pos = by0 + (by1 - by0 - alto) * scrollPlanos / (todos.length - visibles);
            g.fill(230, by0, 232, by1, 0x30FFFFFF);
            g.fill(230, pos, 232, pos + alto, 0xA0FF8A1F);
        }

        // --- Vista 3D ---
        g.fill(v[0], v[1], v[2], v[3], 0x40000000);
        DibujoGui.esquinasCaja(g, v[0], v[1], v[2], v[3], 12, 0xA0FF8A1F);
        DibujoGui.lote(g, () -> {
        // Cuadrícula de fondo.
        for (int gx = v[0] + 16; gx < v[2]; gx += 24)
            DibujoGui.rect(g, gx, v[1] + 2, gx + 1, v[3] - 2, 0x0CFF8A1F);
        for (int gy = v[1] + 16; gy < v[3]; gy += 24)
            DibujoGui.rect(g, v[0] + 2, gy, v[2] - 2, gy + 1, 0x0CFF8A1F);
        });
        });

        // Reposo: tras 3 s sin tocarlo, gira solo.
        if (!arrastrando && Util.getMillis() - ultimoToque > 3000)
            giroY += 0.25f;

        // Segundos desde que empezó el montado, o -1 si no se está montando.
        float montaje = montajeDesde < 0 ? -1f : (Util.getMillis() - montajeDesde) / 1000f;
        int[] capas = plano.capas();
        // capas() holds the inclusive first and last layer, so nCapas = last − first + 1.
        int nCapas = capas[1] - capas[0] + 1;

        // VistaPlano receives half-lienzo coordinates, with a 2 px inset inside the view frame.
        VistaPlano.dibujar(g, plano, (v[0] + 2) / 2, (v[1] + 2) / 2, (v[2] - 2) / 2, (v[3] - 2) / 2,
                // Durante el montado no se aíslan capas ni se separa la estructura.
                new VistaPlano.Estado(giroY, giroX, zoom,
                        montaje >= 0 ? -1 : capa, separar && montaje < 0 ? 1f : 0f,
                        montaje, plano.tier()), pt);

        ChasisFino.enFino(g, () -> {
        if (montaje >= 0) {
            // The displayed layer counter advances roughly every 0.9 s and never goes past nCapas.
            int c = Math.min(nCapas, (int) (montaje / 0.9f) + 1); // cada capa ≈ 0.9 s
            // During the last 0.6 s of the assembly the label switches to "formed".
            texto(g, montaje < VistaPlano.duracionMontaje(plano) - 0.6f
                    ? tr("planos.montando", c, nCapas) : tr("planos.formada"),
                    v[0] + 10, v[1] + 8, AMBAR, 1.3f);
        } else {
            texto(g, capa < 0 ? tr("planos.todas_capas") : tr("planos.capa_de", capa + 1, nCapas),
                    v[0] + 10, v[1] + 8, AMBAR, 1.3f);
        }
        textoDerecha(g, tr("planos.controles"), v[2] - 8, v[3] - 18, DibujoGui.alfa(GRIS, 160), 1.1f);

        // --- Botonera: capa, separar y montar. ---
        int by = v[3] + 8;
        boton(g, mx, my, v[0], by, "◀", 28, false);
        boton(g, mx, my, v[0] + 32, by, capa < 0 ? tr("planos.todas") : tr("planos.capa", capa + 1), 80, false);
        boton(g, mx, my, v[0] + 116, by, "▶", 28, false);
        boton(g, mx, my, v[0] + 152, by, separar ? tr("planos.juntar") : tr("planos.separar"), 80, separar);
        boton(g, mx, my, v[0] + 240, by, tr("planos.montar"), 96, montajeDesde >= 0);

        // --- Ficha del plano: descripción y, debajo, ensamblador, controlador y tiers. ---
        int iy = by + 34;
        float esc = 0.95f;
        List<FormattedCharSequence> lineas = font.split(plano.descripcion(), (int) ((v[2] - v[0]) / esc));
        // Se prueba la mayor escala que quepa: 1.4× en 2 líneas, o 1.2×/1.05× en 3;
        // si ninguna cabe, se queda en 0.95×.
        for (float e : new float[] { 1.4f, 1.2f, 1.05f }) {
            List<FormattedCharSequence> prueba = font.split(plano.descripcion(), (int) ((v[2] - v[0]) / e));
            if (prueba.size() <= (e >= 1.4f ? 2 : 3)) { lineas = prueba; esc = e; break; }
        }
        int paso = Math.round(10f * esc);
        for (int i = 0; i < Math.min(3, lineas.size()); i++) {
            g.pose().pushPose();
            g.pose().translate(v[0], iy + i * paso, 0f);
            g.pose().scale(esc, esc, 1f);
            g.drawString(font, lineas.get(i), 0, 0, TEXTO, false);
            g.pose().popPose();
        }
        int my2 = iy + 44;
        item(g, new ItemStack(ModItems.ENSAMBLADOR.get()), v[0], my2, 2.0f);
        texto(g, tr("planos.paredes", plano.paredes()), v[0] + 36, my2 + 10, AMBAR, 1.4f);
        item(g, new ItemStack(plano.controlador()), v[0] + 240, my2, 2.0f);
        texto(g, "× 1", v[0] + 276, my2 + 10, AMBAR, 1.4f);
        if (plano.familia() != null)
            textoDerecha(g, tr("planos.tiers", tiers(plano.familia())), v[2], my2 + 10, GRIS, 1.3f);
        }); // fin del contenido FINO del panel Planos
    }

    private static String tiers(FamiliaAstro f) {
        // Starting at 9 and 0 lets any real tier replace both bounds. An empty family would print
        // "9–0".
        int lo = 9, hi = 0;
        for (TipoAstro a : f.astros()) {
            lo = Math.min(lo, a.tier());
            hi = Math.max(hi, a.tier());
        }
        return lo == hi ? String.valueOf(lo) : lo + "–" + hi;
    }

    // --- Pestaña Atlas: pick del astro + viñeta 3D + ficha técnica. ---

    private static final int TW = 88, TH = 40, COLS = 4;

    private int atlasX0() {
        // The astro grid fills the right half of the work area, starting 4 px past the middle. The
        // astro itself is drawn centred in the left half.
        return AREA_X0 + (AREA_X1 - AREA_X0) / 2 + 4;
    }

    private void atlas(GuiGraphics g, int mx, int my, float pt, float t) {
        int gx0 = atlasX0(), y = 52;
        TipoAstro[] todos = TipoAstro.values();
        int cx = AREA_X0 + (gx0 - AREA_X0) / 2, cy = 160;
        ChasisFino.enFino(g, () -> {
        for (int i = 0; i < todos.length; i++) {
            TipoAstro a = todos[i];
            // The cell layout must match the hit test in mouseClicked.
            int x = gx0 + (i % COLS) * (TW + 4), yy = y + (i / COLS) * (TH + 4);
            boolean sel = a == astro, sobre = dentro(mx, my, x, yy, x + TW, yy + TH);
            g.fill(x, yy, x + TW, yy + TH, sel ? 0x50FF8A1F : sobre ? 0x30FFFFFF : 0x18FFFFFF);
            DibujoGui.disco(g, x + 12, yy + TH / 2, 4, 0xFF000000 | a.color());
            TextoFino.ajustado(g, font, a.nombre().getString(), x + 22, yy + 8, TW - 24,
                    sel ? AMBAR : TEXTO, 1.1f);
            puntosTier(g, x + TW - 4, yy + TH - 12, a.tier());
        }
        // Halo detrás del astro.
        DibujoGui.brilloSuave(g, cx, cy, 92, 0xFF000000 | astro.color(), 60);
        });

        // El astro 3D, en coordenadas a la mitad del lienzo.
        DibujoGui.astro(g, astro, cx / 2, cy / 2, 140f, pt, t);

        ChasisFino.enFino(g, () -> {
        textoCentro(g, astro.nombre().getString().toUpperCase(Locale.ROOT), cx, cy + 100, AMBAR, 1.8f);
        FamiliaAstro f = FamiliaAstro.de(astro);
        // Astros without a family show a dash instead of a generator name.
        String gen = f == null ? "—" : ((BloqueGenerador) ModBloques.GENERADORES.get(f).get()).getName().getString();
        String[] datos = {
                tr("atlas.tier", astro.tier()) + ", " + tr(FirmamentoCliente.descubierto(astro)
                        ? "atlas.descubierto" : "atlas.sin_descubrir"),
                tr("atlas.origen." + origen(astro)),
                tr("atlas.energia", Numeros.miles(astro.fePorTick())),
                tr("atlas.generador", gen) };
        for (int i = 0; i < datos.length; i++)
            textoCentro(g, datos[i], cx, cy + 126 + i * 18, i == 0 ? TEXTO : GRIS, 1.3f);
        });
    }

    private static void puntosTier(GuiGraphics g, int x1, int y, int tier) {
        DibujoGui.lote(g, () -> {
        for (int i = 0; i < 5; i++) {
            // Five squares, right-aligned to x1. Squares below tier are lit. The colour index is
            // clamped to 0..5.
            int x = x1 - (5 - i) * 12;
            DibujoGui.rect(g, x, y, x + 8, y + 8,
                    i < tier ? DibujoGui.COLOR_TIER[Mth.clamp(tier, 0, 5)] : 0xFF2A2E35);
        }
        });
    }

    // --- Entrada ---

    @Override
    public boolean mouseClicked(double mxv, double myv, int boton) {
        // Any click pauses the automatic turning for 3 s.
        ultimoToque = Util.getMillis(); // cualquier clic detiene un rato el giro automático
        double mx = fx(mxv), my = fy(myv);

        // Botón de inicio bajo la pantalla.
        int cx = X1 / 2;
        // This hit box is 4 px wider on each side than the drawn home button, so it is easier to
        // hit.
        if (dentro(mx, my, cx - 32, Y1 - 20, cx + 32, Y1 - 6)) { abrir(App.INICIO); return true; }
        if (app != App.INICIO && dentro(mx, my, AREA_X0, AREA_Y0, AREA_X0 + 28, AREA_Y0 + 24)) {
            // En la wiki, atrás retrocede primero dentro de la propia wiki.
            if (app == App.WIKI && wiki.atras()) { clic(); return true; }
            abrir(App.INICIO);
            return true;
        }

        switch (app) {
            case INICIO -> {
                for (Icono i : iconos())
                    if (dentro(mx, my, i.x(), i.y(), i.x() + 80, i.y() + 80)) { abrir(i.app()); return true; }
            }
            case WIKI -> { if (wiki.clic(mx, my)) { clic(); return true; } }
            case PLANOS -> {
                Plano[] todos = Plano.values();
                int y = 52;
                for (int i = scrollPlanos; i < todos.length && i < scrollPlanos + filasVisibles(); i++) {
                    if (dentro(mx, my, 26, y, 228, y + 36 - 2)) {
                        // Writing the choice to the static field as well makes the tablet reopen
                        // on this plan.
                        plano = ultimoPlano = todos[i];
                        capa = -1; // el nuevo plano llega entero
                        montajeDesde = -1;
                        zoom = 1f;
                        clic();
                        return true;
                    }
                    y += 36;
                }
                int[] v = vista();
                int by = v[3] + 8;
                int n = plano.capas()[1] - plano.capas()[0] + 1;
                // Previous layer: from "all" it wraps to the top layer, and from layer 0 it goes
                // back to "all". The next-layer button does the reverse.
                if (dentro(mx, my, v[0], by, v[0] + 28, by + 26)) capa = capa < 0 ? n - 1 : (capa == 0 ? -1 : capa - 1);
                else if (dentro(mx, my, v[0] + 32, by, v[0] + 112, by + 26)) capa = -1;
                else if (dentro(mx, my, v[0] + 116, by, v[0] + 144, by + 26)) capa = capa < 0 ? 0 : (capa + 1 >= n ? -1 : capa + 1);
                else if (dentro(mx, my, v[0] + 152, by, v[0] + 232, by + 26)) separar = !separar;
                else if (dentro(mx, my, v[0] + 240, by, v[0] + 336, by + 26)) montajeDesde = montajeDesde >= 0 ? -1 : Util.getMillis();
                else if (dentro(mx, my, v[0], v[1], v[2], v[3])) {
                    // The drag origin is stored in half-lienzo units. mouseDragged must use the
                    // same units.
                    arrastrando = true; arrastreX = (mxv - desX) / escala; arrastreY = (myv - desY) / escala;
                    return true;
                } else return super.mouseClicked(mxv, myv, boton);
                // El montado no convive con una capa aislada.
                if (montajeDesde >= 0 && capa >= 0) montajeDesde = -1;
                clic();
                return true;
            }
            case ATLAS -> {
                int gx0 = atlasX0(), y = 52;
                TipoAstro[] todos = TipoAstro.values();
                for (int i = 0; i < todos.length; i++) {
                    int x = gx0 + (i % COLS) * (TW + 4), yy = y + (i / COLS) * (TH + 4);
                    if (dentro(mx, my, x, yy, x + TW, yy + TH)) {
                        astro = ultimoAstro = todos[i];
                        clic();
                        return true;
                    }
                }
            }
            case METEORITOS -> {
                List<ImpactoRegistrado> lista = RegistroMeteoritos.obtenerCliente();
                int y = 56, lw = 260;
                scrollImpactos = Mth.clamp(scrollImpactos, 0, Math.max(0, lista.size() - VISIBLES));
                // This walks the same rows as meteoritos(), 40 px apart from y = 56. It relies on
                // the scroll having been clamped the same way.
                for (int k = 0; k < Math.min(VISIBLES, lista.size() - scrollImpactos); k++) {
                    int i = scrollImpactos + k;
                    int[] x = cajaBorrar(y);
                    // La X de la fila se borra SIN cambiar de selección; solo en
                    // impactos asentados (un meteoro en vuelo sigue bajando).
                    if (!lista.get(i).enVuelo() && dentro(mx, my, x[0], x[1], x[2], x[3])) {
                        borrarImpacto(lista.get(i).id());
                        return true;
                    }
                    if (dentro(mx, my, AREA_X0 + 12, y, AREA_X0 + lw + 4, y + 36)) {
                        seleccionadoImpacto = i; clic(); return true;
                    }
                    y += 40;
                }
                if (!lista.isEmpty()) {
                    int dx = AREA_X0 + lw + 28;
                    // The selection can point past the end after the list shrinks, so it is capped
                    // at the last entry.
                    ImpactoRegistrado elegido = lista.get(Math.min(seleccionadoImpacto, lista.size() - 1));
                    if (!elegido.enVuelo() && dentro(mx, my, dx, 374, dx + 250, 400)) {
                        borrarImpacto(elegido.id());
                        return true;
                    }
                    // Botón de seguir / dejar de seguir el impacto.
                    if (dentro(mx, my, dx, 408, dx + 250, 434)) {
                        ImpactoRegistrado sel = lista.get(Math.min(seleccionadoImpacto, lista.size() - 1));
                        // Clicking the impact that is already being tracked clears the tracking,
                        // so the button toggles.
                        if (sel.id().equals(RegistroMeteoritos.getImpactoRastreadoCliente())) {
                            RegistroMeteoritos.setImpactoRastreadoCliente(null);
                        } else {
                            RegistroMeteoritos.setImpactoRastreadoCliente(sel.id());
                        }
                        clic();
                        return true;
                    }
                }
            }
            // Misiones plays its own click sound, if any. Here only the handled result is passed
            // on.
            case MISIONES -> { if (misiones.clic(mx, my)) return true; }
            case REPORTE -> { if (reporte.clic(mx, my)) { clic(); return true; } }
            case ATASCO -> { if (atasco.clic(mx, my)) { clic(); return true; } }
        }
        return super.mouseClicked(mxv, myv, boton);
    }

    @Override
    public boolean mouseDragged(double mxv, double myv, int boton, double dx, double dy) {
        if (app == App.MISIONES && misiones.arrastre(fx(mxv), fy(myv))) return true;
        if (arrastrando) {
            double gx = (mxv - desX) / escala, gy = (myv - desY) / escala;
            giroY += (float) (gx - arrastreX) * 0.8f;
            // Inclinación limitada entre -10° y 85°.
            giroX = Mth.clamp(giroX + (float) (gy - arrastreY) * 0.6f, -10f, 85f);
            arrastreX = gx;
            arrastreY = gy;
            ultimoToque = Util.getMillis(); // mientras se arrastra, en pausa
            return true;
        }
        return super.mouseDragged(mxv, myv, boton, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        if (app == App.MISIONES && misiones.soltar(fx(mx), fy(my))) return true;
        // Cleared on any release not consumed by Misiones, so a drag cannot stay stuck on.
        arrastrando = false;
        return super.mouseReleased(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mxv, double myv, double sx, double sy) {
        double mx = fx(mxv), my = fy(myv);
        if (app == App.WIKI) return wiki.rueda(mx, my, sy);
        if (app == App.MISIONES) return misiones.rueda(mx, my, sy);
        if (app == App.ATASCO) return atasco.rueda(mx, my, sy);
        if (app == App.METEORITOS) {
            // Each wheel notch moves the list one row. The upper limit is applied when the list is
            // drawn.
            scrollImpactos = Math.max(0, scrollImpactos + (sy > 0 ? -1 : 1));
            return true;
        }
        if (app == App.TELEMETRIA) {
            scrollTelemetria = Math.max(0, scrollTelemetria + (sy > 0 ? -1 : 1));
            return true;
        }
        if (app == App.PLANOS) {
            // Sobre la lista, scroll; sobre el lienzo, zoom suave.
            if (mx < 26 + 210) {
                scrollPlanos = Math.max(0, scrollPlanos + (sy > 0 ? -1 : 1));
            } else {
                // Each notch zooms by a factor of 1.12, and zoom stays within 0.5–3.
                zoom = Mth.clamp(zoom * (sy > 0 ? 1.12f : 1f / 1.12f), 0.5f, 3f);
            }
            ultimoToque = Util.getMillis();
            return true;
        }
        return super.mouseScrolled(mxv, myv, sx, sy);
    }

    /** Pide al servidor que borre un impacto de la lista. */
    private void borrarImpacto(UUID id) {
        // The row disappears only when the server sends back the updated list. The local list is
        // not touched here.
        BorrarImpactoPayload.enviar(id);
        clic();
    }

    // --- Pestaña Meteoritos: lista de impactos y panel de detalles. ---

    /** Traducción de los textos de la pestaña Meteoritos. */
    private static String trm(String clave, Object... args) {
        return Component.translatable("holotableta.celestech.meteoritos." + clave, args).getString();
    }

    private void meteoritos(GuiGraphics g, int mx, int my, float t) {
        List<ImpactoRegistrado> lista = RegistroMeteoritos.obtenerCliente();
        int lw = 260; // lista de impactos a la izquierda; detalle a la derecha

        ChasisFino.enFino(g, () -> {
        // Fondo del listado.
        g.fill(AREA_X0 + 8, 52, AREA_X0 + lw + 8, AREA_Y1 - 8, 0x9011151C);
        // Separador entre lista y detalle.
        g.fill(AREA_X0 + lw + 8, 52, AREA_X0 + lw + 10, AREA_Y1 - 8, 0x60FF8A1F);

        if (lista.isEmpty()) {
            textoCentro(g, trm("vacio1"), AREA_X0 + lw / 2 + 8, 120, GRIS, 1.5f);
            textoCentro(g, trm("vacio2"), AREA_X0 + lw / 2 + 8, 144, GRIS, 1.4f);

            textoCentro(g, trm("ayuda1"), 440, 170, AMBAR, 1.7f);
            textoCentro(g, trm("ayuda2"), 440, 200, TEXTO, 1.5f);
            textoCentro(g, trm("ayuda3"), 440, 230, GRIS, 1.3f);
            // Returns from the lambda only. With an empty list there is no selection, so the
            // detail panel is skipped.
            return;
        }

        int y = 56;

        scrollImpactos = Mth.clamp(scrollImpactos, 0, Math.max(0, lista.size() - VISIBLES));
        // Barra de scroll: un asidero que ocupa la parte visible de la lista.
        if (lista.size() > VISIBLES) {
            // The rail spans 8 rows of 40 px minus the last 4 px gap, 316 px in total. The thumb
            // is never shorter than 20 px.
            int carril = 8 * 40 - 4, asa = Math.max(20, carril * VISIBLES / lista.size());
            int arriba = y + (carril - asa) * scrollImpactos / (lista.size() - VISIBLES);
            g.fill(AREA_X0 + lw + 2, y, AREA_X0 + lw + 6, y + carril, 0x30FFFFFF);
            g.fill(AREA_X0 + lw + 2, arriba, AREA_X0 + lw + 6, arriba + asa, 0xA0FF8A1F);
        }
        for (int k = 0; k < Math.min(VISIBLES, lista.size() - scrollImpactos); k++) {
            int i = scrollImpactos + k;
            ImpactoRegistrado imp = lista.get(i);
            boolean sel = i == seleccionadoImpacto;
            boolean sobre = dentro(mx, my, AREA_X0 + 12, y, AREA_X0 + lw + 4, y + 36);
            g.fill(AREA_X0 + 12, y, AREA_X0 + lw + 4, y + 36, sel ? 0x90FF8A1F : sobre ? 0x40FF8A1F : 0x20FFFFFF);
            g.fill(AREA_X0 + 16, y + 6, AREA_X0 + 22, y + 30, imp.tipo().color()); // barra de color del tipo

            texto(g, imp.tipo().nombre(), AREA_X0 + 30, y + 6, sel ? 0xFFFFFFFF : TEXTO, 1.4f);

            // The distance is to the centre of the impact block, in whole blocks. It shows 0 when
            // there is no player.
            long dist = minecraft.player == null ? 0 : (long) Math.sqrt(minecraft.player.distanceToSqr(imp.posicion().getCenter()));
            texto(g, trm("lista", dist, imp.diaImpacto()), AREA_X0 + 30, y + 20, sel ? AMBAR : GRIS, 1.2f);

            // X para borrar la fila; solo cuando el meteoro ya asentó.
            if (!imp.enVuelo()) {
                int[] x = cajaBorrar(y);
                boolean sobreX = dentro(mx, my, x[0], x[1], x[2], x[3]);
                g.fill(x[0], x[1], x[2], x[3], sobreX ? 0xC0D03030 : 0x40FFFFFF);
                DibujoGui.linea(g, x[0] + 6, x[1] + 6, x[2] - 6, x[3] - 6, sobreX ? 0xFFFFFFFF : 0xFFD8D8D8);
                DibujoGui.linea(g, x[0] + 6, x[3] - 6, x[2] - 6, x[1] + 6, sobreX ? 0xFFFFFFFF : 0xFFD8D8D8);
            }
            y += 40;
        }

        // Panel Derecho
        ImpactoRegistrado sel = lista.get(Math.min(seleccionadoImpacto, lista.size() - 1));
        int dx = AREA_X0 + lw + 28;

        texto(g, trm("detalle"), dx, AREA_Y0 + 40, AMBAR, 1.7f);

        texto(g, sel.tipo().nombre().toUpperCase(), dx, AREA_Y0 + 68, sel.tipo().color(), 2f);

        texto(g, trm("coordenadas"), dx, AREA_Y0 + 104, GRIS, 1.5f);
        texto(g, String.format(Locale.ROOT, "X: %d, Y: %d, Z: %d", sel.posicion().getX(), sel.posicion().getY(), sel.posicion().getZ()), dx + 130, AREA_Y0 + 104, TEXTO, 1.5f);

        long dist = minecraft.player == null ? 0 : (long) Math.sqrt(minecraft.player.distanceToSqr(sel.posicion().getCenter()));
        texto(g, trm("distancia"), dx, AREA_Y0 + 132, GRIS, 1.5f);
        texto(g, trm("bloques", dist), dx + 130, AREA_Y0 + 132, AMBAR, 1.5f);

        texto(g, trm("fecha"), dx, AREA_Y0 + 160, GRIS, 1.5f);
        texto(g, trm("dia_mundo", sel.diaImpacto()), dx + 130, AREA_Y0 + 160, TEXTO, 1.5f);

        texto(g, trm("estado"), dx, AREA_Y0 + 188, GRIS, 1.5f);
        texto(g, sel.enVuelo() ? trm("en_vuelo") : sel.explorado() ? trm("explorado") : trm("localizado"),
                dx + 130, AREA_Y0 + 188,
                sel.enVuelo() ? 0xFF6EC8FF : sel.explorado() ? 0xFF34C759 : NARANJA, 1.5f);

        // ¿Se está siguiendo este impacto?
        boolean estaRastreando = sel.id().equals(RegistroMeteoritos.getImpactoRastreadoCliente());

        if (!sel.enVuelo()) boton(g, mx, my, dx, 374, trm("eliminar"), 250, false);

        boton(g, mx, my, dx, 408, estaRastreando ? trm("desactivar") : trm("seguir"), 250, estaRastreando);
        });
    }

    /** Casilla del borrado individual: al final de la fila del impacto. */
    private static int[] cajaBorrar(int y) {
        // The delete box sits at the right end of a 36 px row, inset 7 px top and bottom. Drawing
        // and the click test share it.
        return new int[] { AREA_X0 + 236, y + 7, AREA_X0 + 260, y + 29 };
    }

    // --- Pestaña Telemetría: estado de los bloques vigilados. ---

    /** Texto del holograma en el idioma elegido. */
    static String tr(String clave, Object... args) {
        return Component.translatable("holotableta.celestech." + clave, args).getString();
    }

    /** Clave del origen del astro que muestra el Atlas. */
    private static String origen(TipoAstro a) {
        return switch (a) {
            // Each returned value completes an atlas.origen.* translation key.
            case PULSAR, MAGNETAR, AGUJERO_NEGRO_ESTELAR -> "supernova";
            case AGUJERO_NEGRO_SUPERMASIVO, CUASAR -> "aun_no";
            default -> "forja";
        };
    }

    /** Traducción de los textos de la pestaña Telemetría. */
    private static String trt(String clave, Object... args) {
        return Component.translatable("holotableta.celestech.telemetria." + clave, args).getString();
    }

    private void telemetria(GuiGraphics g, int mx, int my, float t) {
        // Pide la telemetría al servidor como mucho cada 2 s.
        long ahora = Util.getMillis();
        // Requests are throttled to at most one every 2 s. The list shown is the last one
        // received, so it can lag by up to one round trip.
        if (ahora - ultimaPeticion > 2000) {
            ultimaPeticion = ahora;
            PedirTelemetriaPayload.enviar();
        }
        List<RegistroTelemetria.Entrada> lista = RegistroTelemetria.cliente();

        int lw = 772 - 28;              // ancho del panel de listado
        int visibles = 7, h = 52;
        scrollTelemetria = Mth.clamp(scrollTelemetria, 0, Math.max(0, lista.size() - visibles));
        // Los activos de otra dimensión muestran el nombre de esa dimensión.
        String dimensionActual = minecraft.level == null ? "" : minecraft.level.dimension().location().toString();

        ChasisFino.enFino(g, () -> {
        g.fill(28, 52, 28 + lw, AREA_Y1 - 8, 0x9011151C);
        g.fill(28, 52, 28 + lw, 54, 0x60FF8A1F);

        if (lista.isEmpty()) {
            textoCentro(g, trt("vacio1"), X1 / 2, 140, GRIS, 1.7f);
            textoCentro(g, trt("vacio2"), X1 / 2, 172, TEXTO, 1.4f);
            return;
        }

        int y = 60;
        for (int k = 0; k < Math.min(visibles, lista.size() - scrollTelemetria); k++) {
            RegistroTelemetria.Entrada e = lista.get(scrollTelemetria + k);
            int x0 = 34, x1 = 28 + lw - 14;
            // Each estado value maps to a colour, and also selects the telemetria.estado.N text
            // shown at the right of the row.
            int color = switch (e.estado()) {
                case 1 -> 0xFFFF5A4A;
                case 2, 4 -> AMBAR;
                case 3 -> GRIS;
                default -> 0xFF8FE3A8;
            };
            g.fill(x0, y, x1, y + h - 6, 0x2AFFFFFF);
            g.fill(x0, y, x0 + 3, y + h - 6, color);                         // filo de color por estado
            DibujoGui.brilloSuave(g, x0 + 20, y + 20, 9, color, 90);
            DibujoGui.disco(g, x0 + 20, y + 20, 4, color);
            texto(g, Component.translatable(e.bloque()).getString(), x0 + 38, y + 6, TEXTO, 1.5f);
            // Dónde está: sus coordenadas y la distancia en metros; si no hay
            // distancia y es de otra dimensión, el nombre de esa dimensión.
            String donde = String.format(Locale.ROOT, "%d, %d, %d", e.pos().getX(), e.pos().getY(), e.pos().getZ())
                    + ", " + (e.distancia() >= 0 ? trt("metros", e.distancia())
                    : e.dimension().equals(dimensionActual) ? ""
                    : e.dimension().substring(e.dimension().indexOf(':') + 1));
            texto(g, donde, x0 + 38, y + 25, GRIS, 1.2f);
            // Estado y energía.
            textoDerecha(g, trt("estado." + e.estado()), x1 - 12, y + 6, color, 1.4f);
            int bx1 = x1 - 12, bx0 = bx1 - 160;                              // barra de energía
            g.fill(bx0, y + 26, bx1, y + 34, 0xFF151B21);
            // A negative energia means there is no value: the bar is left empty and the text shows
            // a dash.
            if (e.energia() >= 0) {
                 // energia is a percentage mapped onto 160 px, so 50 fills 80 px. Below 10 the bar
                 // turns amber.
                 g.fill(bx0, y + 26, bx0 + (160 * e.energia()) / 100, y + 34, e.energia() < 10 ? AMBAR : NARANJA);
            }
            textoDerecha(g, e.energia() >= 0 ? e.energia() + " %" : "—", bx0 - 8, y + 25, GRIS, 1.2f);
            y += h;
        }
            // Aviso de que hay más: un carril lateral con el asidero.
            if (lista.size() > visibles) {
                // The rail covers 7 rows of 52 px minus the 6 px gap. The division is safe only
                // inside this branch.
                int carril = visibles * h - 6, asa = Math.max(20, carril * visibles / lista.size());
                int arriba = 60 + (carril - asa) * scrollTelemetria / (lista.size() - visibles);
                g.fill(28 + lw - 8, 60, 28 + lw - 4, 60 + carril, 0x30FFFFFF);
                g.fill(28 + lw - 8, arriba, 28 + lw - 4, arriba + asa, 0xA0FF8A1F);
            }
        });
    }

    // -- Atajo propio de JEI ({@link AccesoJei}): la pestaña visible es la que manda. --

    @Override
    public boolean keyPressed(int tecla, int scan, int mods) {
        // El informe tiene prioridad sobre cualquier atajo mientras se escribe.
        if (app == App.REPORTE && reporte.tecla(tecla, mods)) return true;
        // Playing-field coordinates are not passed to keyPressed, so the lienzo mouse position
        // cached in render is used instead.
        if (AccesoJei.disponible) {
            ItemStack objeto = ItemStack.EMPTY;
            FluidStack fluido = FluidStack.EMPTY;
            switch (app) {
                case WIKI -> {
                    objeto = wiki.itemBajo(ratonX, ratonY);
                    fluido = wiki.fluidoBajo(ratonX, ratonY);
                }
                case PLANOS -> {
                    int fila = (ratonY - 52) / 36, i = scrollPlanos + fila;
                    // The ratonY >= 52 check is needed because integer division rounds −1..−35 up
                    // to row 0.
                    if (ratonX >= 26 && ratonX < 228 && ratonY >= 52 && fila < filasVisibles()
                            && i < Plano.values().length)
                        objeto = new ItemStack(Plano.values()[i].controlador());
                }
                case MISIONES -> objeto = misiones.objetoBajo(ratonX, ratonY);
                case ATASCO -> {
                    objeto = atasco.itemBajo(ratonX, ratonY);
                    fluido = atasco.fluidoBajo(ratonX, ratonY);
                }
                default -> {}
            }
            // A JEI shortcut takes priority over the wiki's own key handling.
            if (AccesoJei.pulsar(tecla, scan, objeto, fluido)) return true;
        }
        if (app == App.WIKI && wiki.tecla(tecla)) return true;
        return super.keyPressed(tecla, scan, mods);
    }

    /** La tecla con la que se abrió, para tragarse su eco mientras se mantiene. */
    private int teclaDeAperturaMantenida;
    private BooleanSupplier sigueMantenida = () -> false;

    /**
     * Si el jugador MANTIENE la tecla con la que abrió el holograma, sus
     * repeticiones se ignoran mientras {@code sigue} diga que sigue pulsada.
     */
    public void ignorarMientrasSeMantenga(int codigoTecla, BooleanSupplier sigue) {
        teclaDeAperturaMantenida = codigoTecla;
        sigueMantenida = sigue;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Solo la tecla con la que se abrió se traga EN SILENCIO; las demás pasan.
        if (teclaDeAperturaMantenida != 0 && Character.toUpperCase(c) == teclaDeAperturaMantenida) {
            if (sigueMantenida.getAsBoolean()) return true; // aún sostenida: se ignora
            teclaDeAperturaMantenida = 0;
        }
        if (app == App.REPORTE && reporte.letra(c)) return true;
        if (app == App.WIKI && wiki.letra(c)) return true;
        return super.charTyped(c, mods);
    }

    /**
     * Enlace externo: pasa por la pantalla de confirmación de MC (el jugador
     * VE la URL antes de abrirla) y vuelve al holo sea cual sea el resultado.
     */
    private void abrirEnlace(String url) {
        Minecraft.getInstance().setScreen(
                new ConfirmLinkScreen(ok -> {
                    if (ok) Util.getPlatform().openUri(url);
                    // Returns to this same instance, so the app, scroll and selection are kept
                    // whether the link was accepted or not.
                    Minecraft.getInstance().setScreen(this);
                }, url, true));
    }

    /** Acceso al módulo de reportes. */
    public AppReporte reporte() {
        return reporte;
    }

    /** Acceso al módulo de misiones. */
    public AppMisiones misiones() {
        return misiones;
    }

    /** Acceso al módulo de atascos. */
    public AppAtasco atasco() {
        return atasco;
    }

    /** Acceso a la wiki. */
    public AppWiki wiki() {
        return wiki;
    }

    /** Una holotableta abierta directamente en la wiki, en el artículo pedido. */
    public static HolotabletaScreen enWiki(String pagina) {
        HolotabletaScreen s = new HolotabletaScreen();
        // Also written to the static field, so the next tablet opened reopens in the wiki.
        s.app = ultimaApp = App.WIKI;
        s.wiki.abrir(pagina);
        return s;
    }

    /**
     * Abre una app con un plano, una capa y un modo de vista concretos, y
     * retrasa el giro automático.
     */
    public void demo(App a, Plano p, int capaVista, boolean separada, boolean montando) {
        abrir(a);
        plano = p;
        capa = capaVista;
        separar = separada;
        montajeDesde = montando ? Util.getMillis() : -1;
        // Setting the time 60 s ahead holds off the automatic turning for that minute.
        ultimoToque = Util.getMillis() + 60000; // sin giro automático durante un minuto
    }

    /** Cambia de app con transición y sonido. */
    private void abrir(App nueva) {
        ultimaApp = nueva;
        app = nueva;
        cambioApp = Util.getMillis();
        // Switching apps always stops an assembly in progress. demo() restarts it after calling
        // abrir.
        montajeDesde = -1;
        clic();
    }

    private void clic() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.35f));
    }

    // --- Widgets / helpers de dibujo. ---

    private void boton(GuiGraphics g, int mx, int my, int x, int y, String txt, int w, boolean activo) {
        boolean sobre = dentro(mx, my, x, y, x + w, y + 26);
        g.fill(x, y, x + w, y + 26, activo ? 0x70FF8A1F : sobre ? 0x40FF8A1F : 0x22FFFFFF);
        g.fill(x, y + 24, x + w, y + 26, sobre || activo ? NARANJA : 0x50FF8A1F);
        textoCentro(g, txt, x + w / 2f, y + 7, sobre || activo ? 0xFFFFF2E0 : TEXTO, 1.4f);
    }

    private static void item(GuiGraphics g, ItemStack st, int x, int y, float escala) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0f);
        g.pose().scale(escala, escala, 1f);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
    }

    /** Rectángulo con esquinas redondeadas (escaneando filas a la anchura del arco). */
    private static void redondo(GuiGraphics g, int x0, int y0, int x1, int y1, int r, int color) {
        g.fill(x0 + r, y0, x1 - r, y1, color);
        for (int i = 0; i < r; i++) {
            // d is how far the arc sits from the edge in row i, measured at the row's centre (i +
            // 0.5). For r = 14, row 0 gives 14 − round(√(196 − 182.25)) = 14 − 4 = 10.
            int d = r - (int) Math.round(Math.sqrt(r * r - (r - i - 0.5) * (r - i - 0.5)));
            g.fill(x0 + d, y0 + i, x0 + r, y0 + i + 1, color);
            g.fill(x0 + d, y1 - i - 1, x0 + r, y1 - i, color);
            g.fill(x1 - r, y0 + i, x1 - d, y0 + i + 1, color);
            g.fill(x1 - r, y1 - i - 1, x1 - d, y1 - i, color);
        }
        // Side strips fill the straight part between the top and bottom arcs.
        g.fill(x0, y0 + r, x0 + r, y1 - r, color);
        g.fill(x1 - r, y0 + r, x1, y1 - r, color);
    }

    private void texto(GuiGraphics g, String s, float x, float y, int color, float esc) {
        TextoFino.dibujar(g, font, s, x, y, color, esc);
    }

    private void textoCentro(GuiGraphics g, String s, float x, float y, int color, float esc) {
        TextoFino.centrado(g, font, s, x, y, color, esc);
    }

    private void textoDerecha(GuiGraphics g, String s, float x, float y, int color, float esc) {
        TextoFino.derecha(g, font, s, x, y, color, esc);
    }

    private static boolean dentro(double mx, double my, double x0, double y0, double x1, double y1) {
        // Half-open box: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }
}
