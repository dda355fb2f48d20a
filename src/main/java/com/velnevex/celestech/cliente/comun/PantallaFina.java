package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * El molde de las pantallas finas: una ventana a la escala de
 * {@link EscalaVentana}, con el origen en la esquina. El cursor se reparte
 * entre cada hijo según lo que sea: lo propio ve el cursor traducido a su
 * escala; lo ajeno (widgets de terceros) ve el cursor de verdad.
 *
 * <p>Quien la hereda dibuja lo suyo en {@link #dibujarFondo} sin mirar la
 * escala ni el cursor.
 */
public abstract class PantallaFina<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /** Calculada en la última pasada. */
    protected float escala = 1.0F;
    /** Dónde empieza la ventana en la pantalla. */
    protected float desX;
    protected float desY;

    /** El tiempo y los paneles de la animación de entrada. */
    protected final EntradaDePantalla entrada = new EntradaDePantalla();

    /** Si {@link #init} ya se ejecutó. */
    private boolean iniciada;

    /**
     * La colocación de una pantalla, para que otra pestaña la herede al
     * sustituirla.
     */
    public record Ancla(float desX, float desY, float escala,
                        int ancho, int alto, int xInventario, int yInventario) {
    }

    /**
     * The child draws in a window of this size, in its own units; the real size on screen is this
     * times escala.
     */
    protected PantallaFina(M menu, Inventory inventario, Component titulo, int ancho, int alto) {
        super(menu, inventario, titulo);
        imageWidth = ancho;
        imageHeight = alto;
    }

    /**
     * Pone en marcha el molde si aún no lo está y ya hay cliente.
     */
    public final void asegurarInicio() {
        // The minecraft field is still null before the screen is attached to the client, so init
        // is put off until there is one.
        if (!iniciada && minecraft != null) {
            init();
        }
    }

    @Override
    protected void containerTick() {
        // A tick can come before the first render, so the screen is also started here.
        asegurarInicio();
        super.containerTick();
    }

    @Override
    protected void init() {
        super.init();
        iniciada = true;
        // The window's origin is always 0,0; the real position lives only in desX/desY and the
        // pose matrix.
        leftPos = 0;
        topPos = 0;
        /* Solo una pestaña hereda el ancla guardada; cualquier otra pantalla
         * la descarta. */
        if (!esPestana()) {
            // The shared anchor is static, so a non-tab screen clears it to keep the next tab from
            // taking an old position.
            ancla = null;
        }
        restaurarRaton();
    }

    /** Si esta pantalla comparte su colocación entre pestañas. */
    protected boolean esPestana() {
        return false;
    }

    /**
     * La posición de la primera ranura de la primera fila del inventario del
     * jugador, o {@code null} si el menú no la tiene.
     */
    public int[] origenInventario() {
        for (Slot s : menu.slots) {
            if (s.container instanceof Inventory
                    && s.getContainerSlot() == 9) {
                return new int[]{s.x, s.y};
            }
        }
        return null;
    }

    protected Ancla miAncla() {
        // A tab passes on the anchor it inherited rather than its own values, so a chain of tabs
        // keeps the first placement.
        if (esPestana() && ancla != null) {
            return ancla;
        }
        int[] inv = origenInventario();
        return new Ancla(desX, desY, escala, imageWidth, imageHeight,
                inv == null ? -1 : inv[0], inv == null ? -1 : inv[1]);
    }

    /** La colocación de la pantalla abierta, para pasarla a la siguiente. */
    public static Ancla anclaActual() {
        if (Minecraft.getInstance().screen instanceof PantallaFina<?> p
                && p.escala > 0) {
            return p.miAncla();
        }
        return null;
    }

    private static Ancla ancla;

    /** Dónde estaba el ratón al cambiar de pestaña. */
    private static double ratonX;
    private static double ratonY;

    /** Cuándo se cambió de pestaña ({@code nanoTime}; 0 = nada que restaurar). */
    private static long ratonDesde;

    /** Guarda la colocación y el ratón antes de cambiar de pestaña. */
    public static void alCambiarDePestana() {
        Minecraft mc = Minecraft.getInstance();
        Ancla a = anclaActual();
        if (a != null) {
            ancla = a;
        }
        // The raw window position of the cursor is kept so it can be put back after the new screen
        // opens.
        ratonX = mc.mouseHandler.xpos();
        ratonY = mc.mouseHandler.ypos();
        ratonDesde = System.nanoTime();
    }

    /** La última colocación guardada. */
    protected static Ancla ancla() {
        return ancla;
    }

    /**
     * Devuelve el cursor a donde estaba si el cambio de pestaña fue hace menos
     * de tres segundos.
     */
    private void restaurarRaton() {
        // The timestamp is cleared before the check, so a saved position is used at most once.
        if (ratonDesde == 0) return;
        boolean reciente = (System.nanoTime() - ratonDesde) / 1.0E9 < 3.0;
        ratonDesde = 0;
        if (reciente && minecraft != null) {
            // 212993 = GLFW_CURSOR_NORMAL
            InputConstants.grabOrReleaseMouse(minecraft.getWindow().getWindow(), 212993, ratonX, ratonY);
        }
    }

    /** Lo que se pinta sobre el hueco, en las coordenadas de la hija. */
    protected abstract void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my);

    // Los tres clics con el cursor ya medido a la escala de la ventana.
    protected boolean alSoltar(double mx, double my, int boton) {
        return super.mouseReleased(mx, my, boton);
    }

    protected boolean alArrastrar(double mx, double my, int boton, double dx, double dy) {
        return super.mouseDragged(mx, my, boton, dx, dy);
    }

    protected boolean alClic(double mx, double my, int boton) {
        return super.mouseClicked(mx, my, boton);
    }

    /** Cuánta pantalla se ocupa. */
    protected float ocupacion() {
        return 0.94F;
    }

    /**
     * Calcula la escala y el desplazamiento. Las pestañas toman los del ancla
     * guardada; las demás se centran.
     */
    protected void ajustarEscala() {
        if (esPestana() && ancla != null) {
            escala = ancla.escala();
            desX = ancla.desX();
            /* Se sube lo justo para que quepa en alto. */
            desY = Math.min(ancla.desY(),
                    Math.max(0, height - imageHeight * escala));
            return;
        }
        escala = EscalaVentana.calcular(
                width, height, imageWidth, imageHeight, ocupacion(),
                (float) Minecraft.getInstance().getWindow().getGuiScale());
        // Centred: with width 640 and a 300-wide window at scale 2, desX = (640 - 600) / 2 = 20.
        desX = (width - imageWidth * escala) / 2.0F;
        desY = (height - imageHeight * escala) / 2.0F;
    }

    // ------------------------------------------------------------------
    // LAS NOTAS DIFERIDAS
    // ------------------------------------------------------------------
    // Lo que pide dibujarse por encima de todo durante el render se guarda y
    // se pinta al final de la pasada propia.
    // ------------------------------------------------------------------
    private final List<Runnable> notasDiferidas = new ArrayList<>();
    /** Si estamos dentro del render propio. */
    private boolean dentroDeRender;
    /** Cuántas pasadas con el cursor ya en coordenadas propias hay abiertas. */
    private int enPropias;

    /** Pinta las notas guardadas y vacía la lista. */
    private void dibujarNotasDiferidas(GuiGraphics g) {
        if (notasDiferidas.isEmpty()) {
            return;
        }
        DibujoGui.vaciar(g);
        try {
            // The list is copied so a note that asks for another note while running does not break
            // the loop. Notes added that way are cleared without being drawn.
            for (Runnable nota : new ArrayList<>(notasDiferidas)) {
                nota.run();
            }
        } finally {
            // The list is cleared in finally so a note that throws does not come back on the next
            // frame.
            notasDiferidas.clear();
        }
        DibujoGui.vaciar(g);
    }

    /** Si estamos en medio del dibujo de esta pantalla. */
    public boolean dentroDeRender() {
        return dentroDeRender;
    }

    /**
     * Si la pantalla abierta es una de estas y está dibujando, guarda la nota
     * para pintarla al final. Devuelve si la cogió.
     */
    public static boolean diferirNota(Runnable dibujo) {
        if (Minecraft.getInstance().screen instanceof PantallaFina<?> p
                && p.dentroDeRender) {
            // Returns false when not rendering, so the caller must draw the note itself.
            p.notasDiferidas.add(dibujo);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // LA ESCALA
    // ------------------------------------------------------------------

    public float escalaActual() {
        return escala;
    }

    /** Dónde empieza la ventana en la pantalla. */
    public float desplazamientoX() {
        return desX;
    }

    public float desplazamientoY() {
        return desY;
    }

    /** La ventana en coordenadas de pantalla, con la escala recalculada. */
    public Rect2i areaReal() {
        // The scale is recalculated so the area is right even if the window size has changed since
        // the last render.
        ajustarEscala();
        return new Rect2i(
                Math.round(desX), Math.round(desY),
                Math.round(imageWidth * escala), Math.round(imageHeight * escala));
    }

    /**
     * Si este widget es ajeno: ni nuestro ni de Minecraft, y escucha eventos.
     * Es una heurística por el nombre de la clase.
     */
    public static boolean esAjeno(Object w) {
        String clase = w.getClass().getName();
        // Anything outside these two packages counts as foreign, including other mods' screens'
        // widgets.
        return !clase.startsWith("com.velnevex.celestech.")
                && !clase.startsWith("net.minecraft.")
                && w instanceof GuiEventListener;
    }

    /** Quita los widgets ajenos de la pantalla. */
    public final void quitarAjenosDelMonitor() {
        apartarAjenos();
    }

    /** Si el ratón está sobre el widget o este tiene el foco. */
    private static boolean loTocaElRaton(Renderable w,
            double mx, double my) {
        GuiEventListener l = (GuiEventListener) w;
        return l.isMouseOver(mx, my) || l.isFocused();
    }

    /** Los widgets ajenos presentes ahora. */
    private List<Renderable> ajenos() {
        List<Renderable> lista = new ArrayList<>();
        for (Renderable w : renderables) {
            // The result of this call is not used.
            w.getClass().getName();
            if (esAjeno(w)) lista.add(w);
        }
        return lista;
    }

    /** Saca los ajenos de la pantalla y los devuelve. */
    private List<Renderable> apartarAjenos() {
        List<Renderable> aj = ajenos();
        if (!aj.isEmpty()) {
            // Foreign widgets are taken out of both the renderables and the children, so super
            // sees only our own widgets and Minecraft's.
            renderables.removeAll(aj);
            List<GuiEventListener> hijos = children();
            for (Renderable w : aj) {
                hijos.remove((GuiEventListener) w);
            }
        }
        return aj;
    }

    private void devolverAjenos(List<Renderable> aj) {
        if (aj.isEmpty()) {
            return;
        }
        renderables.addAll(aj);
        List<GuiEventListener> hijos = children();
        for (Renderable w : aj) {
            hijos.add((GuiEventListener) w);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        asegurarInicio();
        ajustarEscala();
        // The dark backdrop is drawn before the pose is pushed, so it covers the whole screen and
        // is not scaled.
        renderTransparentBackground(g);
        /* Los ajenos se apartan para pintarse al final a su tamaño; lo
         * nuestro va dentro del marco escalado. */
        List<Renderable> aj = apartarAjenos();
        g.pose().pushPose();
        g.pose().translate(desX, desY, 0);
        g.pose().scale(escala, escala, 1);
        /* Los recortes no siguen la matriz: hay que pasarles la misma
         * transformación. */
        DibujoGui.transformarRecortes(desX, desY, escala);
        dentroDeRender = true;
        enPropias++;
        try {
            // Notes left over from an earlier frame are thrown away, so only those from this
            // render are drawn.
            notasDiferidas.clear();
            super.render(g, propioX(mx), propioY(my), partialTick);
            dibujarNotasDiferidas(g);
            // The tooltip goes after the notes so it stays on top of them.
            renderTooltip(g, propioX(mx), propioY(my));
        } finally {
            enPropias--;
            dentroDeRender = false;
            // The scissor transform, the pose and the widget lists are put back even if the child
            // throws, so the next frame starts clean.
            DibujoGui.transformarRecortes(0, 0, 1);
            g.pose().popPose();
            devolverAjenos(aj);
        }
        /* Lo ajeno al final, encima de todo y con el cursor real. */
        for (Renderable w : aj) {
            // Drawn outside the scaled pose, with the real cursor, after our content.
            w.render(g, mx, my, partialTick);
        }
    }

    /**
     * Deshace la escala de la ventana mientras se ejecuta {@code dibujo}, que
     * recibe el punto (x, y) pasado a coordenadas de pantalla.
     */
    protected final void enVentana(GuiGraphics g, int x, int y, EnVentana dibujo) {
        g.pose().pushPose();
        // Undoes the render transform in reverse order: the scale first, then the translation.
        g.pose().scale(1f / escala, 1f / escala, 1f);
        g.pose().translate(-desX, -desY, 0);
        try {
            // The point is passed in screen pixels: at scale 2 with desX 20, x 10 becomes 40.
            dibujo.dibujar(Math.round(desX + x * escala), Math.round(desY + y * escala));
        } finally {
            g.pose().popPose();
        }
    }

    /** Lo que se dibuja con {@link #enVentana}. */
    @FunctionalInterface
    protected interface EnVentana {
        void dibujar(int x, int y);
    }

    /** Los tooltips se dibujan a escala de pantalla. */
    @Override
    protected void renderTooltip(GuiGraphics g, int x, int y) {
        enVentana(g, x, y, (rx, ry) -> super.renderTooltip(g, rx, ry));
    }

    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        renderBg(g, partialTick, mx, my);
    }

    /** El fondo del juego pasa al dibujo de la hija. */
    protected final void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        dibujarFondo(g, partialTick, mx, my);
    }

    /** Sin las etiquetas de serie. */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }

    // De pantalla a coordenadas propias, redondeado.
    protected int propioX(double mx) {
        // Rounded to the nearest pixel: with desX 20 and scale 2, a screen x of 45 gives 12.5,
        // which rounds to 13.
        return Math.round((float) ((mx - desX) / escala));
    }

    protected int propioY(double my) {
        return Math.round((float) ((my - desY) / escala));
    }

    // Los clics van primero a los ajenos, con el cursor real; si ninguno los
    // coge, a lo nuestro, con el cursor en coordenadas propias.
    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        // Foreign widgets get first chance at the click, with the real cursor, and the first one
        // that takes it wins.
        for (Renderable w : ajenos()) {
            if (((GuiEventListener) w)
                    .mouseClicked(mx, my, boton)) {
                return true;
            }
        }
        // Foreign widgets are moved aside during our own handling, so super does not pass them a
        // scaled cursor.
        List<Renderable> aj = apartarAjenos();
        try {
            // Marks the coordinates as already in our own units, so isHovering does not convert
            // them a second time.
            enPropias++;
            return alClic((mx - desX) / escala, (my - desY) / escala, boton);
        } finally {
            enPropias--;
            devolverAjenos(aj);
        }
    }

    // Soltar: solo llega a los ajenos que están bajo el ratón o tienen el foco.
    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        for (Renderable w : ajenos()) {
            // Only a foreign widget under the cursor or with focus is offered the release, so one
            // far away cannot take it.
            if (loTocaElRaton(w, mx, my) && ((GuiEventListener) w)
                    .mouseReleased(mx, my, boton)) {
                return true;
            }
        }
        List<Renderable> aj = apartarAjenos();
        try {
            enPropias++;
            return alSoltar((mx - desX) / escala, (my - desY) / escala, boton);
        } finally {
            enPropias--;
            devolverAjenos(aj);
        }
    }

    // Arrastrar: igual que soltar, con el desplazamiento también a escala.
    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        for (Renderable w : ajenos()) {
            if (loTocaElRaton(w, mx, my) && ((GuiEventListener) w)
                    .mouseDragged(mx, my, boton, dx, dy)) {
                return true;
            }
        }
        List<Renderable> aj = apartarAjenos();
        try {
            enPropias++;
            // The drag distance is scaled as well, so one window unit of movement equals one unit
            // in the child.
            return alArrastrar((mx - desX) / escala, (my - desY) / escala,
                    boton, dx / escala, dy / escala);
        } finally {
            enPropias--;
            devolverAjenos(aj);
        }
    }

    /** La rueda, con el cursor en coordenadas propias. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Foreign widgets under the cursor are tried first with the real cursor, then moved aside.
        for (Renderable w : ajenos()) {
            GuiEventListener l = (GuiEventListener) w;
            if (l.isMouseOver(mx, my) && l.mouseScrolled(mx, my, sx, sy)) {
                return true;
            }
        }
        List<Renderable> aj = apartarAjenos();
        enPropias++;
        try {
            return super.mouseScrolled((mx - desX) / escala, (my - desY) / escala, sx, sy);
        } finally {
            enPropias--;
            devolverAjenos(aj);
        }
    }

    /**
     * Fuera de las pasadas propias el cursor llega en coordenadas de pantalla
     * y hay que pasarlo a las de la ventana.
     */
    @Override
    protected final boolean isHovering(int x, int y, int ancho, int alto,
                                       double mx, double my) {
        // When enPropias is 0 the call comes from outside our own passes, such as slot checks made
        // by Minecraft, with a raw screen cursor.
        if (enPropias == 0) {
            mx = (mx - desX) / escala;
            my = (my - desY) / escala;
        }
        return encima(x, y, ancho, alto, mx, my);
    }

    // La comprobación, ya en coordenadas de la ventana; las hijas pueden
    // cambiarla.
    protected boolean encima(int x, int y, int ancho, int alto, double mx, double my) {
        return super.isHovering(x, y, ancho, alto, mx, my);
    }
}
